/*
 * Runs a timed self-test of the camera and hands the open and stream results to a caller's
 * callback. startSelfTest checks its input, tears down any earlier ImiNect session and opens
 * device 0. The open and disconnect listeners forward events as messages to one handler thread,
 * which does every later step in order. After open, color plus either depth-and-IR or depth alone
 * are started, and a CalculateFps thread per started stream counts frames until that stream's
 * TIME_UP message. When every needed stream has timed up, or on open failure or disconnect, the
 * device is released and onSelfTestComplete receives the filled ImiDeviceTestData, while
 * bStarting, bStarted and bClosing decide which public calls are accepted.
 */
package com.drarelio.api.iminect;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.drarelio.api.iminect.ImiDevice.ImiStreamType;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance at a time comes from getInstance, and that instance is itself the listener passed
 * to ImiDevice.open and addDeviceStateListener.
 */
public class ImiDeviceSelfTest implements ImiDevice.OpenDeviceListener,ImiDevice.DeviceStateListener{

    //public
    public interface ImiDeviceSelfTestCallback{
        /*开始自检*/
        public void onSelfTestStart();

        /*自检终止*/
        public void onSelfTestAbort();

        /*自检完成*/
        public void onSelfTestComplete(ImiDeviceTestData data);

    }

    /**
     * Result record for one run; each startSelfTest makes a new one. Fields keep their -1, false
     * or 0 defaults for steps that never ran, and times are millisecond differences of
     * System.currentTimeMillis.
     */
    public static class ImiDeviceTestData{

        //测试过程中是否掉线
        public boolean bDisconnectedDuringTest = false;

        //Open是否成功
        public boolean bOpenSucceed = false;

        //Open花费时间
        public long openDeviceCostTime = -1;

        //打开失败的错误码
        public int openDeviceErrorCode = -1;


        //color流是否Start成功
        public boolean bStartColorStreamSucceed = false;

        //color流Start消耗时间
        public long startColorStreamCostTime = -1;

        //color流Start失败的错误码
        public int startColorStreamErrorCode = -1;


        //ir流是否Start成功
        public boolean bStartIrStreamSucceed = false;

        //ir流Start消耗时间
        public long startIrStreamCostTime = -1;

        //ir流Start失败的错误码
        public int startIrStreamErrorCode = -1;


        //depth流是否Start成功
        public boolean bStartDepthStreamSucceed = false;

        //depth流Start消耗时间
        public long startDepthStreamCostTime = -1;

        //depth流Start失败的错误码
        public int startDepthStreamErrorCode = -1;


        //第一帧color帧时间（ms）
        public long firstColorFrameTime = -1;

        //第一帧depth帧时间（ms）
        public long firstDepthFrameTime = -1;

        //第一帧ir帧时间（ms）
        public long firstIrFrameTime = -1;


        //已连接的设备
        public HashMap<String, UsbDevice> deviceList = null;

        //color流帧率
        public long colorFps = 0;

        //depth流帧率
        public long depthFps = 0;

        //ir流帧率
        public long irFps = 0;
    }

    /**
     * Builds the shared instance on first use, which also starts its handler thread; after
     * destroy, the next call builds a fresh instance and thread.
     */
    public static ImiDeviceSelfTest getInstance(){
        if (null == mInstance){
            mInstance = new ImiDeviceSelfTest();
        }
        return mInstance;
    }

    /**
     * Waits for any pending open, stops the handler thread and releases the device, then drops the
     * instance.
     */
    public static void destroy(){
        if (null != mInstance){
            mInstance.exit();
        }
        mInstance = null;
    }

    /**
     * Called by ImiDevice when open succeeds; the work moves to the handler thread, and the event
     * is ignored once a disconnect has been seen, so a late open result cannot restart a run that
     * already completed.
     */
    @Override
    public void onOpenDeviceSuccess() {
        if (!mTestData.bDisconnectedDuringTest){
            mainHandler.sendEmptyMessage(OPEN_DEVICE_SUCCEED);
        }
    }

    /**
     * The failure text travels as msg.obj and is turned into a negative error code by getErrorCode
     * on the handler thread.
     */
    @Override
    public void onOpenDeviceFailed(String message) {
        if (!mTestData.bDisconnectedDuringTest){
            mainHandler.sendMessage(mainHandler.obtainMessage(OPEN_DEVICE_FAILED,message));
        }
    }

    /**
     * deviceName is not checked. The flag is set before posting, so repeated disconnect reports
     * post DISCONNECT only once; only the new test data made by startSelfTest resets it.
     */
    @Override
    public void onDeviceStateChanged(String deviceName, ImiDeviceState state) {
        if (state==ImiDeviceState.IMI_DEVICE_STATE_DISCONNECT && !mTestData.bDisconnectedDuringTest)
        {
            mTestData.bDisconnectedDuringTest = true;
            mainHandler.sendEmptyMessage(DISCONNECT);
        }
    }

    //private

    private final String SelfTestTAG = "selfTest";
    /**
     * Replaced on each run; written from the handler thread and, for first-frame times, from
     * CalculateFps threads.
     */
    private ImiDeviceTestData mTestData = null;
    private static ImiDeviceSelfTest mInstance = null;
    private boolean bStarted = false;//自检是否启动

    /**
     * Volatile because stopSelfTest and exit poll it from the caller's thread while the handler
     * thread clears it once open resolves.
     */
    private volatile boolean bStarting = false;//正在启动中
    /**
     * Set by stopSelfTest and cleared by stopTest on the handler thread; while set, startSelfTest
     * refuses to run.
     */
    private boolean bClosing = false;//正在关闭流程中

    private HandlerThread handlerThread = null;
    private ImiDeviceSelfTestCallback mCallback = null;

    /**
     * Color has its own counter; depth, IR and depth-plus-IR share the second one, since only one
     * of them runs per test.
     */
    private CalculateFps calculateFpsColor = null,calculateFpsDepthIr = null;
    /**
     * Test time in seconds as passed to startSelfTest; multiplied by 1000 it gives the counting
     * window in milliseconds.
     */
    private long mUpTime;

    /**
     * Bitmask of the native values of the streams started this run; testStreamFlagComplete
     * collects the same bits as each stream's TIME_UP is handled, and equality means the run is
     * done. Example: COLOR ORed with DEPTH_IR needs both TIME_UP messages before TEST_COMPLETE.
     */
    private int needTestStreamFlag = 0;
    private int testStreamFlagComplete = 0;

    //用于切分使用
    private static final int IMI_DEVICE_VID_0x2DBB = 0X2DBB;
    private static final int IMI_DEVICE_PID_0x0004 = 0X0004;
    private static final int IMI_DEVICE_PID_0x0300 = 0X0300;
    private static final int IMI_DEVICE_PID_0x0303 = 0X0303;
    /**
     * Type 1 means only the depth stream is tested; getDeviceType returns either this or 0.
     */
    private static final int IMI_DEVICE_TYPE_DEPTH = 1;


    /**
     * The handler thread is started before the handler is built, since getLooper needs a running
     * thread.
     */
    private ImiDeviceSelfTest(){
        handlerThread = new HandlerThread("handlerThread");
        handlerThread.setPriority(HandlerThread.MAX_PRIORITY);
        handlerThread.start();
        mainHandler = new MainMsgHandler(handlerThread.getLooper(),new WeakReference<ImiDeviceSelfTest>(this));
    }

    /**
     * Returns 0 when initialization succeeded and open was requested, the nonzero
     * ImiNect.initialize result on failure, or the native IMI_INVALID_PARAM or
     * IMI_INVALID_OPERATION code when rejected. Example: time 10 gives a 10000 ms counting window
     * per stream.
     */
    public int startSelfTest(long time,ImiDeviceSelfTestCallback callback)
    {
        // time is in seconds; values below 3 are rejected.
        if (time < 3)
        {
            ImiLog.d(SelfTestTAG, "time can not be less than 3");
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }

        if (null == callback)
        {
            ImiLog.d(SelfTestTAG, "callback can not be null");
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }

        // Only one run at a time: closing, starting and started each reject a new start.
        if (bClosing)
        {
            ImiLog.d(SelfTestTAG, "self test is closing!");
            return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        }

        if (bStarting)
        {
            ImiLog.d(SelfTestTAG, "self test is starting!");
            return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        }

        if (bStarted)
        {
            ImiLog.d(SelfTestTAG, "self test is started!");
            return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        }

        // bStarting stays set until initialization fails, or until open succeeds, open fails or
        // the device disconnects, which are handled on the handler thread.
        bStarting = true;
        mCallback = callback;
        mUpTime = time;
        // Fresh results also clear bDisconnectedDuringTest, so the listener callbacks are accepted
        // again.
        mTestData = new ImiDeviceTestData();
        //搜索设备
        UsbManager mUsbManager = (UsbManager)getApplicationByReflection().getSystemService(Context.USB_SERVICE);
        // The USB device list is captured before open and later drives getDeviceType.
        mTestData.deviceList = mUsbManager.getDeviceList();

        // A session that is still initialized is torn down so this run opens the device itself.
        if (ImiNect.isInitialized())
        {
            ImiDevice.getInstance().close();
            ImiDevice.destroy();
            ImiNect.destroy();
        }
        // Posted before initialize, so onSelfTestStart reaches the callback before the abort a
        // failed initialize posts, as the handler runs messages in order.
        mainHandler.sendEmptyMessage(TEST_START);
        int returnValue = ImiNect.initialize();

        if (returnValue == 0){
            //打开设备
            ImiDevice mDevice = ImiDevice.getInstance();
            // Start point for openDeviceCostTime, which startTest computes.
            mOpenDeviceStartTime = System.currentTimeMillis();
            // The open result comes back through onOpenDeviceSuccess or onOpenDeviceFailed.
            mDevice.open(getApplicationByReflection(),0, this);
            mDevice.addDeviceStateListener(this);
        }else{
            bStarting = false;
            mainHandler.sendEmptyMessage(TEST_ABORT);
        }

        return returnValue;
    }

    /**
     * Blocks the calling thread, polling every 200 ms, until a pending open resolves, then lets
     * the handler thread tear the run down. bStarted is not checked, so calling this while idle
     * still ends in onSelfTestAbort if a callback is still set.
     */
    public void stopSelfTest(){
        if (bClosing)
        {
            ImiLog.d(SelfTestTAG, "self test is closing!");
            return;
        }

        if (bStarting)
        {
            ImiLog.d(SelfTestTAG, "self test is starting wait for a while!");
        }

        while(bStarting)
        {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        // Set on this thread so any startSelfTest after this call is refused until stopTest clears
        // it.
        bClosing = true;
        mainHandler.sendEmptyMessage(STOP_TEST);
    }

    /**
     * Runs on the handler thread for STOP_TEST. Pending TIME_UP messages go first so upToTime
     * cannot act on a device being closed, and onStop joins each counting thread before the device
     * is released.
     */
    private void stopTest()
    {
        if ((null != mainHandler) && (mainHandler.hasMessages(TIME_UP))) {

            mainHandler.removeMessages(TIME_UP);
        }

        if (null != calculateFpsColor) {
            calculateFpsColor.onStop();
            calculateFpsColor = null;
        }

        if (null != calculateFpsDepthIr) {
            calculateFpsDepthIr.onStop();
            calculateFpsDepthIr = null;
        }
        needTestStreamFlag = 0;
        testStreamFlagComplete = 0;

        if (ImiNect.isInitialized())
        {
            ImiDevice.getInstance().close();
            ImiDevice.destroy();
            ImiNect.destroy();
        }

        bStarted = false;
        bClosing = false;

        // Reports the stop as an abort; mCallback stays set, so onSelfTest can deliver it.
        mainHandler.sendEmptyMessage(TEST_ABORT);
    }

    /**
     * Called from destroy on the caller's thread. Like stopSelfTest it first waits out a pending
     * open, then removes pending TIME_UP messages, quits the handler thread, stops the counting
     * threads, drops the callback and data, and releases the device.
     */
    private void exit()
    {
        if (bStarting)
        {
            ImiLog.d(SelfTestTAG, "self test is starting wait for a while!");
        }

        while(bStarting)
        {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        bStarted = false;

        if ((null != mainHandler) && (mainHandler.hasMessages(TIME_UP))) {

            mainHandler.removeMessages(TIME_UP);
            mainHandler = null;
        }

        if ((null != handlerThread) && (handlerThread.isAlive())) {

            handlerThread.quit();
            handlerThread = null;
        }

        if (null != calculateFpsColor) {
            calculateFpsColor.onStop();
            calculateFpsColor = null;
        }

        if (null != calculateFpsDepthIr) {
            calculateFpsDepthIr.onStop();
            calculateFpsDepthIr = null;
        }

        mTestData = null;
        mCallback = null;
        needTestStreamFlag = 0;
        testStreamFlagComplete = 0;

        if (ImiNect.isInitialized())
        {
            ImiDevice.getInstance().close();
            ImiDevice.destroy();
            ImiNect.destroy();
        }
    }

    /**
     * Handler-thread end point that turns message codes into callback calls; nothing is reported
     * when mCallback is null.
     */
    private void onSelfTest(int result)
    {
        if (null != mCallback)
        {
            switch (result)
            {
                case TEST_START:
                {
                    mCallback.onSelfTestStart();
                }
                break;
                case TEST_ABORT:
                {
                    mCallback.onSelfTestAbort();
                }
                break;
                case TEST_COMPLETE:
                {
                    // The device is released and the state is cleared before the callback, so a
                    // new startSelfTest from inside onSelfTestComplete passes the state checks.
                    if (ImiNect.isInitialized())
                    {
                        ImiDevice.getInstance().close();
                        ImiDevice.destroy();
                        ImiNect.destroy();
                    }
                    bStarted = false;
                    needTestStreamFlag = 0;
                    testStreamFlagComplete = 0;

                    mCallback.onSelfTestComplete(mTestData);
                }
                break;
            }
        }

    }

    /**
     * True from a successful open until the run completes, stops or disconnects.
     */
    public boolean started(){

        return bStarted;
    }

    /**
     * Runs every step of a test on handlerThread, so no two steps overlap.
     */
    class MainMsgHandler extends Handler
    {
        private final ImiDeviceSelfTest imiDeviceSelfTest;

        public MainMsgHandler(Looper looper,WeakReference<ImiDeviceSelfTest> imiDeviceSelfTest){
            super(looper);
            this.imiDeviceSelfTest = imiDeviceSelfTest.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (null != imiDeviceSelfTest) {
                switch (msg.what) {
                    case TEST_START:
                    case TEST_COMPLETE:
                    case TEST_ABORT: {
                        imiDeviceSelfTest.onSelfTest(msg.what);
                    }
                    break;
                    case OPEN_DEVICE_SUCCEED: {
                        imiDeviceSelfTest.startTest();
                    }
                    break;
                    case OPEN_DEVICE_FAILED: {
                        imiDeviceSelfTest.openDeviceFailed((String) (msg.obj));
                    }
                    break;
                    case START_STREAM_TEST: {
                        // Streams started through this message count for half the test time; time
                        // 10 gives 5000 ms.
                        imiDeviceSelfTest.startStreamTest((ImiStreamType) (msg.obj), (mUpTime * 1000) / 2);
                    }
                    break;
                    case TIME_UP: {
                        imiDeviceSelfTest.upToTime((ImiStreamType) (msg.obj));
                    }
                    break;
                    case DISCONNECT: {
                        imiDeviceSelfTest.disconnect();
                    }
                    break;
                    case STOP_TEST: {
                        imiDeviceSelfTest.stopTest();
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Created in the constructor; every post in this class goes through it.
     */
    private MainMsgHandler mainHandler = null;


    /**
     * Message codes for mainHandler; the first three also serve as the result codes passed to
     * onSelfTest.
     */
    private static final int TEST_START = 0;
    private static final int TEST_ABORT = 1;
    private static final int TEST_COMPLETE = 2;
    private static final int OPEN_DEVICE_SUCCEED = 3;
    private static final int OPEN_DEVICE_FAILED = 4;
    private static final int START_STREAM_TEST = 5;
    private static final int STOP_TEST = 6;
    private static final int DISCONNECT = 7;
    private static final int TIME_UP = 8;

    /**
     * Millisecond timestamps taken just before each startStream; CalculateFps subtracts them to
     * get first-frame times.
     */
    private long mOpenDeviceStartTime = 0,startColorStreamTime = 0,startDepthStreamTime = 0,startIrStreamTime = 0;

    /**
     * Gets the current Application by calling ActivityThread.currentApplication through
     * reflection, so no Context has to be passed in; any failure is printed and gives null.
     */
    @SuppressLint("PrivateApi")
    private static Application getApplicationByReflection() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            return (Application) method.invoke(null, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Handles DISCONNECT on the handler thread, and only while a run is starting or started. It
     * cancels pending TIME_UP messages, stops frame counting, clears both state flags and
     * completes the run, so the callback gets partial results with bDisconnectedDuringTest set.
     */
    private void disconnect()
    {
        if (bStarted || bStarting)
        {
            if ((null != mainHandler) && (mainHandler.hasMessages(TIME_UP))) {

                mainHandler.removeMessages(TIME_UP);
            }

            if (null != calculateFpsColor) {
                calculateFpsColor.onStop();
            }

            if (null != calculateFpsDepthIr) {
                calculateFpsDepthIr.onStop();
            }

            needTestStreamFlag = 0;
            testStreamFlagComplete = 0;

            bStarting = false;
            bStarted = false;
            mainHandler.sendEmptyMessage(TEST_COMPLETE);
        }
    }

    /**
     * Runs on the handler thread after a successful open. Color is always tested, then
     * getDeviceType picks depth-plus-IR for type 0 or depth alone for type 1, each with the full
     * test time as window.
     */
    private void startTest(){
        //Open设备成功
        mTestData.openDeviceCostTime = System.currentTimeMillis() - mOpenDeviceStartTime;
        mTestData.bOpenSucceed = true;
        mTestData.openDeviceErrorCode = 0;

        ImiDevice mDevice = ImiDevice.getInstance();

        needTestStreamFlag|=ImiStreamType.COLOR.toNative();
        startStreamTest(ImiStreamType.COLOR,mUpTime * 1000);

        int type = getDeviceType(mTestData.deviceList,mDevice);

        if (type == 0) {
            needTestStreamFlag|=ImiStreamType.DEPTH_IR.toNative();
            startStreamTest(ImiStreamType.DEPTH_IR,mUpTime * 1000);
        }else if (type == IMI_DEVICE_TYPE_DEPTH) //只开启深度流
        {
            // Only depth is started in this branch, so the IR results get 999 in place of their -1
            // defaults.
            mTestData.startIrStreamErrorCode = 999;
            mTestData.firstIrFrameTime = 999;
            mTestData.irFps = 999;

            needTestStreamFlag|=ImiStreamType.DEPTH.toNative();
            startStreamTest(ImiStreamType.DEPTH,mUpTime * 1000);
        }

        // bStarted is set after all streams are started; a TIME_UP posted for a failed start is
        // handled only after this method returns, so upToTime already sees bStarted and can
        // complete the run.
        bStarting = false;
        bStarted = true;
    }

    /**
     * Handles OPEN_DEVICE_FAILED only while starting; the run completes with bOpenSucceed false
     * and no stream results.
     */
    private void openDeviceFailed(String message)
    {
        if (bStarting)
        {
            bStarting = false;
            mTestData.openDeviceErrorCode = getErrorCode(message);
            mainHandler.sendEmptyMessage(TEST_COMPLETE);
        }
    }

    /**
     * calculateTime is the counting window in milliseconds. It starts from the stream's first
     * frame, not from startStream.
     */
    private void startStreamTest(ImiStreamType streamType,long calculateTime)
    {
        ImiDevice mDevice = ImiDevice.getInstance();

        // Re-applies the stream's current frame mode before starting it.
        mDevice.setFrameMode(streamType, mDevice.getCurrentFrameMode(streamType));

        if (streamType == ImiStreamType.COLOR)//启动彩色流
        {
            // Each branch times the startStream call and stores its result, 0 meaning success,
            // then either starts a counter or posts TIME_UP at once so the stream still counts as
            // done.
            startColorStreamTime = System.currentTimeMillis();
            int startColorStreamResult = mDevice.startStream(streamType.toNative());
            mTestData.bStartColorStreamSucceed = (startColorStreamResult == 0);
            mTestData.startColorStreamCostTime = System.currentTimeMillis() - startColorStreamTime;
            mTestData.startColorStreamErrorCode = startColorStreamResult;
            if (startColorStreamResult == 0) {

                calculateFpsColor = new CalculateFps(mDevice,ImiStreamType.COLOR,calculateTime);
                calculateFpsColor.onStart();
            }else
            {
                // The failed stream's bit gets set with its fps left at 0, so the test can still
                // complete.
                mainHandler.sendMessage(mainHandler.obtainMessage(TIME_UP, streamType));
            }
        }
        else if(streamType == ImiStreamType.DEPTH)
        {
            startDepthStreamTime = System.currentTimeMillis();
            int startDepthStreamResult = mDevice.startStream(streamType.toNative());
            mTestData.bStartDepthStreamSucceed = (startDepthStreamResult == 0);
            mTestData.startDepthStreamCostTime = System.currentTimeMillis() - startDepthStreamTime;
            mTestData.startDepthStreamErrorCode = startDepthStreamResult;
            if (startDepthStreamResult == 0) {

                calculateFpsDepthIr = new CalculateFps(mDevice,ImiStreamType.DEPTH,calculateTime);
                calculateFpsDepthIr.onStart();
            }else
            {
                mainHandler.sendMessage(mainHandler.obtainMessage(TIME_UP, streamType));
            }
        }
        else if(streamType == ImiStreamType.IR)//启动ir流
        {
            startIrStreamTime = System.currentTimeMillis();
            int startIrStreamResult = mDevice.startStream(streamType.toNative());
            mTestData.bStartIrStreamSucceed = (startIrStreamResult == 0);
            mTestData.startIrStreamCostTime = System.currentTimeMillis() - startIrStreamTime;
            mTestData.startIrStreamErrorCode = startIrStreamResult;
            if (startIrStreamResult == 0) {

                calculateFpsDepthIr = new CalculateFps(mDevice,ImiStreamType.IR,calculateTime);
                calculateFpsDepthIr.onStart();
            }else
            {
                mainHandler.sendMessage(mainHandler.obtainMessage(TIME_UP, streamType));
            }

        }
        else if(streamType == ImiStreamType.DEPTH_IR)//启动启动天启流
        {
            // One call starts both depth and IR, so the same time, result and cost go into both
            // sets of fields.
            startIrStreamTime = startDepthStreamTime = System.currentTimeMillis();
            int startDepthIrStreamResult = mDevice.startStream(streamType.toNative());
            mTestData.bStartDepthStreamSucceed = (startDepthIrStreamResult == 0);
            mTestData.bStartIrStreamSucceed = (startDepthIrStreamResult == 0);
            mTestData.startIrStreamCostTime = mTestData.startDepthStreamCostTime = System.currentTimeMillis() - startIrStreamTime;
            mTestData.startDepthStreamErrorCode = startDepthIrStreamResult;
            mTestData.startIrStreamErrorCode = startDepthIrStreamResult;
            if (startDepthIrStreamResult == 0) {

                calculateFpsDepthIr = new CalculateFps(mDevice,ImiStreamType.DEPTH_IR,calculateTime);
                calculateFpsDepthIr.onStart();
            }else
            {
                mainHandler.sendMessage(mainHandler.obtainMessage(TIME_UP, streamType));
            }
        }

    }

    /**
     * Handles a stream's TIME_UP: reads the rate before the counter stops, stops the stream on the
     * device and marks it done. Without a counter, as after a failed start, the fps field keeps
     * its default.
     */
    private void upToTime(ImiStreamType streamType)
    {
        if (streamType == ImiStreamType.COLOR)//彩色流
        {
            if (null != calculateFpsColor) {

                mTestData.colorFps = calculateFpsColor.getFps();
                calculateFpsColor.onStop();
            }
        }
        else if (streamType == ImiStreamType.DEPTH)
        {
            if (null != calculateFpsDepthIr) {

                mTestData.depthFps = calculateFpsDepthIr.getFps();
                calculateFpsDepthIr.onStop();
            }
        }
        else if(streamType == ImiStreamType.IR)//ir流
        {
            if (null != calculateFpsDepthIr) {

                mTestData.irFps = calculateFpsDepthIr.getFps();
                calculateFpsDepthIr.onStop();
            }
        }
        else if(streamType == ImiStreamType.DEPTH_IR)//天启流
        {
            if (null != calculateFpsDepthIr) {

                // One counter serves both streams, so depth and IR get the same rate.
                mTestData.depthFps = mTestData.irFps = calculateFpsDepthIr.getFps();
                calculateFpsDepthIr.onStop();
            }
        }

        ImiDevice mDevice = ImiDevice.getInstance();
        mDevice.stopStream(streamType.toNative());

        testStreamFlagComplete|=streamType.toNative();
        // Once all needed bits are set, leftover TIME_UP messages are cleared and the run
        // completes, but only if it is still started.
        if (testStreamFlagComplete == needTestStreamFlag)
        {
            mainHandler.removeMessages(TIME_UP);
            if (bStarted) {
                mainHandler.sendEmptyMessage(TEST_COMPLETE);
            }
        }
    }

    /**
     * Keeps only the digits of the message and negates them. For example, "open failed 12" gives
     * -12, and "err 3 at 5" gives -35. A null message, or one with no digits or more than an int
     * holds, gives -1.
     */
    private int getErrorCode(String message)
    {
        int code = -1;

        if (null != message) {
            Pattern p = Pattern.compile("[^0-9]");
            Matcher m = p.matcher(message);
            String digits = m.replaceAll("").trim();
            try {
                code = -Integer.parseInt(digits);
            } catch (NumberFormatException e) {
                // No digits, or more than an int holds: the code stays -1.
            }
        }

        return code;
    }

    /**
     * Scans every attached USB device and returns 1 (depth only) or 0 (depth plus IR). Later
     * matches overwrite earlier ones, and an empty list or one with no recognized vendor and
     * product pair gives 0. Example: vendor 0x2DBB with product 0x0004 gives 1.
     */
    private int getDeviceType(HashMap<String, UsbDevice> deviceList,ImiDevice mDevice){

        int type = 0;

        // Devices that are not recognized leave the type unchanged
        for (UsbDevice mUsbDevice: deviceList.values()){
            final int vID = mUsbDevice.getVendorId();
            final int pID = mUsbDevice.getProductId();
            if ((vID == IMI_DEVICE_VID_0x2DBB) && (pID == IMI_DEVICE_PID_0x0004)) {
                type = IMI_DEVICE_TYPE_DEPTH;
            }else if ((vID == IMI_DEVICE_VID_0x2DBB) && (pID == IMI_DEVICE_PID_0x0300)){

                // For product 0x0300 the serial number of the opened device decides: one
                // containing the given marker gives 0, any other gives 1.
                if (mDevice.getAttribute().getSerialNumber().contains("A200CPLV3")){

                    type = 0;
                }else{
                    type = IMI_DEVICE_TYPE_DEPTH;
                }
            }else if ((vID == IMI_DEVICE_VID_0x2DBB) && (pID == IMI_DEVICE_PID_0x0303)){

                type = IMI_DEVICE_TYPE_DEPTH;
            }
        }
        return type;
    }



    /**
     * Counts frames of one stream on its own thread. It records the time to the first frame and
     * schedules TIME_UP one window after that frame, or one window after its start if no frame
     * comes.
     */
    public class CalculateFps extends Thread
    {
        /**
         * Cleared by onStop to end the loop in run; volatile so the counting thread sees the
         * change.
         */
        private volatile boolean mShouldRun = false;

        /**
         * startTime is taken at the first frame, endTime at each getFps call.
         */
        long startTime = 0,endTime = 0;
        private int mCount = 0;
        private final ImiDevice mDevice;
        private final ImiStreamType mStreamType;
        private final long mCalculateTime;
        // Taken at construction, since exit() may clear mainHandler while this thread still runs.
        private final Handler mHandler = mainHandler;

        public CalculateFps(ImiDevice device,ImiStreamType streamType,long time) {
            mDevice = device;
            mStreamType = streamType;
            mCalculateTime = time;
        }


        /**
         * Frames counted divided by the seconds since the first frame, rounded. Example: 150
         * frames in 5.0 s gives 30; with no frame counted the result is 0.
         */
        public int getFps(){

            endTime = System.currentTimeMillis();
            float time = (float) ((endTime - startTime) / 1000.0);

            return Math.round(time>0?mCount/time:0);
        }

        public boolean isRun() {
            return mShouldRun;
        }

        /**
         * The TIME_UP posted here is a fallback one window after start, used only if no frame
         * arrives; run replaces it at the first frame. Only the first call has any effect.
         */
        public void onStart() {
            if (!mShouldRun) {
                mShouldRun = true;
                mHandler.sendMessageDelayed(mHandler.obtainMessage(TIME_UP, mStreamType),mCalculateTime);
                start();
            }
        }

        /**
         * Blocks the caller until run leaves its loop, which happens after the current read or
         * sleep ends.
         */
        public void onStop() {
            if (mShouldRun) {
                mShouldRun = false;
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            super.run();
            while (mShouldRun) {

                // A null frame is not counted, and the thread sleeps 20 ms before trying again.
                if (null != mDevice.readNextFrame(mStreamType, 25)) {

                    mCount++;
                    // At the first frame the window restarts: this stream's fallback TIME_UP is
                    // removed and a new one is set one window ahead. Example: a 10000 ms window
                    // and a first frame 400 ms after start give TIME_UP near 10400 ms.
                    if (mCount == 1)
                    {
                        startTime = System.currentTimeMillis();
                        mHandler.removeMessages(TIME_UP, mStreamType);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(TIME_UP, mStreamType),mCalculateTime);

                        if (mStreamType == ImiStreamType.COLOR)
                            mTestData.firstColorFrameTime = System.currentTimeMillis() -  startColorStreamTime;
                        else if(mStreamType == ImiStreamType.DEPTH_IR)
                            mTestData.firstIrFrameTime = mTestData.firstDepthFrameTime = System.currentTimeMillis() -  startDepthStreamTime;
                        else if(mStreamType == ImiStreamType.DEPTH)
                            mTestData.firstDepthFrameTime = System.currentTimeMillis() -  startDepthStreamTime;
                        else if(mStreamType == ImiStreamType.IR)
                            mTestData.firstIrFrameTime =  System.currentTimeMillis() -  startIrStreamTime;
                    }

                }
                else
                {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


}
