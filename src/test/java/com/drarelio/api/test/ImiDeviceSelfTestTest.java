/*
 * Runs ImiDeviceSelfTest on Robolectric as an app would: a camera plugged in by CameraStandIn with
 * frames from ShadowImiDevice, a start with argument 3 and a callback, then a wait on the
 * callback's futures for the report. A clock thread started before each test moves Robolectric's
 * clock so frames come due. tearDown destroys the self-test singleton, clears the static
 * broken-stream mask and stops that thread, so no state leaks into the next test. The cases cover
 * runs with and without IR, a stream without frames, refused calls, stop, unplug, destroy and
 * failed opens.
 */
package com.drarelio.api.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import camerastub.CameraStandIn;
import camerastub.ShadowImiDevice;

import com.drarelio.api.iminect.ImiDevice.ImiStreamType;
import com.drarelio.api.iminect.ImiDeviceSelfTest;
import com.drarelio.api.iminect.ImiDeviceSelfTest.ImiDeviceSelfTestCallback;
import com.drarelio.api.iminect.ImiDeviceSelfTest.ImiDeviceTestData;
import com.drarelio.api.iminect.ImiErrorCode;
import com.drarelio.api.iminect.ImiNect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The self test, run as an app runs it, on the camera's stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ImiDeviceSelfTestTest
{
    private static final String DEPTH_IR_SERIAL = "A200CPLV3-0001";
    /**
     * Expected return values of startSelfTest when a call is refused.
     */
    private static final int INVALID_PARAM = ImiErrorCode.IMI_INVALID_PARAM.toNative();
    private static final int INVALID_OPERATION = ImiErrorCode.IMI_INVALID_OPERATION.toNative();

    private AutoCloseable clock;

    @Before
    public void runClock() {
        // ShadowImiDevice times frames by Robolectric's clock, which otherwise stands still, so
        // without this no frame would ever come due.
        clock = CameraStandIn.runClock();
    }

    @After
    public void tearDown() throws Exception {
        ImiDeviceSelfTest.destroy();
        // The broken-stream mask is static in the shadow and would carry into the next test unless
        // reset to 0 here.
        ShadowImiDevice.breakStreams(0);
        clock.close();
    }

    @Test
    public void depthIrCameraIsMeasured() throws Exception {
        CameraStandIn.plugIn(0x0300, DEPTH_IR_SERIAL, true);
        Recorder recorder = new Recorder();
        ImiDeviceTestData data = runTest(ImiDeviceSelfTest.getInstance(), recorder);

        // An undisturbed run gives exactly one start and one complete, with no abort.
        assertEquals(List.of("start", "complete"), recorder.events);
        assertFalse(data.bDisconnectedDuringTest);
        assertTrue(data.bOpenSucceed && data.bStartColorStreamSucceed && data.bStartDepthStreamSucceed && data.bStartIrStreamSucceed);
        assertEquals(List.of(0, 0, 0, 0), List.of(data.openDeviceErrorCode, data.startColorStreamErrorCode,
                data.startDepthStreamErrorCode, data.startIrStreamErrorCode));
        assertTrue(data.openDeviceCostTime >= 0 && data.startColorStreamCostTime >= 0
                && data.startDepthStreamCostTime >= 0 && data.startIrStreamCostTime >= 0);
        assertTrue(data.firstColorFrameTime >= 0 && data.firstDepthFrameTime >= 0 && data.firstIrFrameTime >= 0);
        assertNearCameraRate(data.colorFps);
        assertNearCameraRate(data.depthFps);
        assertNearCameraRate(data.irFps);
    }

    @Test
    public void depthOnlyCameraLeavesIrOut() throws Exception {
        CameraStandIn.plugIn(0x0004, "SN0001", true);
        ImiDeviceTestData data = runTest(ImiDeviceSelfTest.getInstance(), new Recorder());

        assertTrue(data.bOpenSucceed && data.bStartColorStreamSucceed && data.bStartDepthStreamSucceed);
        assertTrue(data.firstColorFrameTime >= 0 && data.firstDepthFrameTime >= 0);
        assertNearCameraRate(data.colorFps);
        assertNearCameraRate(data.depthFps);
        assertFalse(data.bStartIrStreamSucceed);
        // The cast is needed because List.of boxes an int as Integer, which never equals the Long
        // 999; 999 marks every IR field of a camera whose IR is not tested.
        assertEquals(List.of(999L, 999L, 999L), List.of((long) data.startIrStreamErrorCode, data.firstIrFrameTime, data.irFps));
    }

    @Test
    public void streamWithoutFramesEndsAfterItsWindow() throws Exception {
        CameraStandIn.plugIn(0x0300, DEPTH_IR_SERIAL, true);
        // Color starts successfully but never yields a frame, so only its measuring window can end
        // it.
        ShadowImiDevice.breakStreams(ImiStreamType.COLOR.toNative());
        ImiDeviceTestData data = runTest(ImiDeviceSelfTest.getInstance(), new Recorder());

        assertTrue(data.bStartColorStreamSucceed);
        // No frame gives a first-frame time of -1 and a rate of 0, while depth is still measured
        // normally.
        assertEquals(List.of(-1L, 0L), List.of(data.firstColorFrameTime, data.colorFps));
        assertNearCameraRate(data.depthFps);
    }

    @Test
    public void badCallsAreRefused() throws Exception {
        CameraStandIn.plugIn(0x0300, DEPTH_IR_SERIAL, true);
        ImiDeviceSelfTest selfTest = ImiDeviceSelfTest.getInstance();
        Recorder recorder = new Recorder();

        // Argument 2 and a null callback are refused with INVALID_PARAM, 3 is accepted, and a
        // second start is refused both right away and once the run has started.
        assertEquals(INVALID_PARAM, selfTest.startSelfTest(2, recorder));
        assertEquals(INVALID_PARAM, selfTest.startSelfTest(3, null));
        assertEquals(0, selfTest.startSelfTest(3, recorder));
        assertEquals(INVALID_OPERATION, selfTest.startSelfTest(3, recorder));
        awaitStarted(selfTest);
        assertEquals(INVALID_OPERATION, selfTest.startSelfTest(3, recorder));
    }

    @Test
    public void stopAbortsAndANewTestRuns() throws Exception {
        CameraStandIn.plugIn(0x0300, DEPTH_IR_SERIAL, true);
        ImiDeviceSelfTest selfTest = ImiDeviceSelfTest.getInstance();
        Recorder stopped = new Recorder();
        startRunning(selfTest, stopped);

        selfTest.stopSelfTest();
        // Stopping calls onSelfTestAbort within 5 s and leaves started() false, and the same
        // instance can then run a new test; the stopped recorder never sees complete.
        assertTrue(stopped.aborted.get(5, TimeUnit.SECONDS));
        assertFalse(selfTest.started());

        assertTrue(runTest(selfTest, new Recorder()).bOpenSucceed);
        assertEquals(List.of("start", "abort"), stopped.events);
    }

    @Test
    public void openFailsWithoutCamera() throws Exception {
        // No camera is plugged in during this test, so the open step reports IMI_DEVICE_NOT_FOUND.
        assertOpenFails(ImiErrorCode.IMI_DEVICE_NOT_FOUND);
    }

    @Test
    public void unplugDuringTestCompletesIt() throws Exception {
        UsbDevice camera = CameraStandIn.plugIn(0x0300, DEPTH_IR_SERIAL, true);
        Recorder recorder = new Recorder();
        // An unplug mid-run still ends in complete, not abort, and marks the report as
        // disconnected.
        ImiDeviceTestData data = startThenUnplug(camera, recorder);

        assertTrue(data.bDisconnectedDuringTest);
        assertEquals(List.of("start", "complete"), recorder.events);
        assertFalse(ImiDeviceSelfTest.getInstance().started());
    }

    @Test
    public void destroyGivesAFreshInstance() throws Exception {
        CameraStandIn.plugIn(0x0300, DEPTH_IR_SERIAL, true);
        ImiDeviceSelfTest destroyed = ImiDeviceSelfTest.getInstance();
        Recorder recorder = new Recorder();
        startRunning(destroyed, recorder);

        ImiDeviceSelfTest.destroy();
        // Destroying the self test also leaves ImiNect uninitialized, and the destroyed run's
        // callback gets nothing after start.
        assertFalse(ImiNect.isInitialized());

        ImiDeviceSelfTest fresh = ImiDeviceSelfTest.getInstance();
        assertNotSame(destroyed, fresh);
        assertTrue(runTest(fresh, new Recorder()).bOpenSucceed);
        assertEquals(List.of("start"), recorder.events);
    }

    /**
     * depthOnlyCameraLeavesIrOut covers 0x0004, and depthIrCameraIsMeasured 0x0300 with A200CPLV3.
     */
    @Test
    public void productIdAndSerialPickDepthIrOrDepthOnly() throws Exception {
        // IR is tested for 0x0300 with an A200CPLV3 serial and for 0x0123 with an A100 serial, but
        // not for 0x0303 with the A200CPLV3 serial or 0x0300 with the A100 serial, so neither the
        // product id nor the serial decides alone.
        assertIrTested(false, 0x0303, DEPTH_IR_SERIAL);
        assertIrTested(false, 0x0300, "A100-0001");
        assertIrTested(true, 0x0123, "A100-0001");
    }

    @Test
    public void cameraWithoutPermissionIsNotOpened() throws Exception {
        CameraStandIn.plugIn(0x0300, DEPTH_IR_SERIAL, false);
        assertOpenFails(ImiErrorCode.IMI_NO_PERMISSION);
    }

    private static void assertOpenFails(ImiErrorCode reported) throws Exception {
        ImiDeviceTestData data = runTest(ImiDeviceSelfTest.getInstance(), new Recorder());
        assertFalse(data.bOpenSucceed);
        assertEquals(reported.toNative(), data.openDeviceErrorCode);
    }

    private static void assertIrTested(boolean irTested, int productId, String serial) throws Exception {
        // Unplugging right after the start ends each run quickly; destroy between cases gives the
        // next case a fresh instance.
        ImiDeviceTestData data = startThenUnplug(CameraStandIn.plugIn(productId, serial, true), new Recorder());
        assertEquals(irTested ? 0 : 999, data.startIrStreamErrorCode);
        ImiDeviceSelfTest.destroy();
    }

    private static void assertNearCameraRate(long fps) {
        // The clock moves in 10 ms steps paced by real sleeps, so a measured rate only lands near
        // 30; 25 to 35 allows for that.
        assertTrue("fps " + fps, fps >= 25 && fps <= 35); // the stand-in's 30
    }

    private static ImiDeviceTestData runTest(ImiDeviceSelfTest selfTest, Recorder recorder) throws Exception {
        assertEquals(0, selfTest.startSelfTest(3, recorder));
        // get throws TimeoutException after 30 s, failing the test rather than hanging when no
        // complete arrives.
        return recorder.report.get(30, TimeUnit.SECONDS);
    }

    private static ImiDeviceTestData startThenUnplug(UsbDevice camera, Recorder recorder) throws Exception {
        startRunning(ImiDeviceSelfTest.getInstance(), recorder);
        CameraStandIn.unplug(camera);
        return recorder.report.get(10, TimeUnit.SECONDS);
    }

    private static void startRunning(ImiDeviceSelfTest selfTest, Recorder recorder) throws InterruptedException {
        assertEquals(0, selfTest.startSelfTest(3, recorder));
        awaitStarted(selfTest);
    }

    private static void awaitStarted(ImiDeviceSelfTest selfTest) throws InterruptedException {
        // Polls at most 500 times 10 ms, 5 s in all, because started() becomes true only once the
        // self test gets going on its own.
        for (int i = 0; (i < 500) && !selfTest.started(); i++) {
            Thread.sleep(10);
        }
        assertTrue(selfTest.started());
    }

    /**
     * Turns callbacks, which may come on other threads, into a thread-safe event list and futures
     * the test thread can block on.
     */
    private static class Recorder implements ImiDeviceSelfTestCallback
    {
        final List<String> events = new CopyOnWriteArrayList<>();
        final CompletableFuture<ImiDeviceTestData> report = new CompletableFuture<>();
        final CompletableFuture<Boolean> aborted = new CompletableFuture<>();

        @Override
        public void onSelfTestStart() {
            events.add("start");
        }

        @Override
        public void onSelfTestAbort() {
            events.add("abort");
            aborted.complete(true);
        }

        @Override
        public void onSelfTestComplete(ImiDeviceTestData data) {
            events.add("complete");
            report.complete(data);
        }
    }
}
