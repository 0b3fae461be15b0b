/*
 * Finds an attached USB camera by its vendor id, checks permission, opens a connection and hands
 * its file descriptor to the native driver, keeping one process-wide instance that holds that
 * connection. A successful open() must come before the frame-mode, stream and read methods have a
 * camera to act on, and close() or destroy() undoes it. While a camera is open, a broadcast
 * receiver forwards a disconnect state to every DeviceStateListener. Failures in open() do not
 * throw; they reach OpenDeviceListener as a message ending in a negative error code.
 */
package com.drarelio.api.iminect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The attached camera. Finding it, its permission, its connection and its detachment are done
 * here; what the camera itself does goes through the driver library that ImiNect loads.
 */
public class ImiDevice
{
    /**
     * Each stream is one bit, so streams can be ORed into a mask.
     */
    public enum ImiStreamType
    {
        /**
         * DEPTH_IR has a bit of its own, 8, rather than DEPTH|IR, which would be 5; a mask such as
         * DEPTH|COLOR is 3.
         */
        DEPTH(1),
        COLOR(2),
        IR(4),
        DEPTH_IR(8);

        private final int value;

        public int toNative() {
            return this.value;
        }

        private ImiStreamType(int value) {
            this.value = value;
        }
    }

    public interface OpenDeviceListener
    {
        public void onOpenDeviceSuccess();

        /**
         * The message holds the error code.
         */
        public void onOpenDeviceFailed(String message);
    }

    public interface DeviceStateListener
    {
        public void onDeviceStateChanged(String deviceName, ImiDeviceState state);
    }

    /**
     * open() counts only devices with this vendor id; the product id is not checked here.
     */
    private static final int IMI_DEVICE_VID_0x2DBB = 0X2DBB;
    private static ImiDevice mInstance = null;

    /**
     * Copy-on-write, so a listener added while the detach receiver is iterating raises no
     * ConcurrentModificationException; the same listener added twice is called twice.
     */
    private final List<DeviceStateListener> mStateListeners = new CopyOnWriteArrayList<>();
    private Context mContext = null;
    private UsbDevice mUsbDevice = null;
    private UsbDeviceConnection mConnection = null;
    private ImiDeviceAttribute mAttribute = null;

    /**
     * Tells the listeners when the open camera is unplugged.
     */
    private final BroadcastReceiver mDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Read once so that a close() setting mUsbDevice to null cannot change it between the
            // null check and the comparison; devices are matched by name because the intent
            // carries its own UsbDevice object.
            UsbDevice open = mUsbDevice;
            if ((null != detached) && (null != open) && detached.getDeviceName().equals(open.getDeviceName())) {
                for (DeviceStateListener listener : mStateListeners) {
                    listener.onDeviceStateChanged(open.getDeviceName(), ImiDeviceState.IMI_DEVICE_STATE_DISCONNECT);
                }
            }
        }
    };

    public static ImiDevice getInstance() {
        // Builds the single instance on first call; later calls return that same one until
        // destroy().
        if (null == mInstance) {
            mInstance = new ImiDevice();
        }
        return mInstance;
    }

    /**
     * Closes the device. The next getInstance() builds a fresh instance.
     */
    public static void destroy() {
        if (null != mInstance) {
            mInstance.close();
        }
        mInstance = null;
    }

    private ImiDevice() {
    }

    /**
     * Opens the index-th attached camera (0 is the first) and tells the listener before it
     * returns.
     */
    public void open(Context context, int index, OpenDeviceListener listener) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = null;
        int found = 0;
        // Only camera-vendor devices are counted, and found++ runs only after the vendor test
        // passes; for index 1 the first camera compares 0 and the second 1, so the second is
        // taken. A negative index, or one at or past the count, leaves device null.
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if ((usbDevice.getVendorId() == IMI_DEVICE_VID_0x2DBB) && (found++ == index)) {
                device = usbDevice;
                break;
            }
        }
        if (null == device) {
            openFailed(listener, "no camera attached", ImiErrorCode.IMI_DEVICE_NOT_FOUND.toNative());
            return;
        }
        if (!usbManager.hasPermission(device)) {
            openFailed(listener, "no permission for the camera", ImiErrorCode.IMI_NO_PERMISSION.toNative());
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (null == connection) {
            openFailed(listener, "the camera cannot be opened", ImiErrorCode.IMI_OPEN_FAILED.toNative());
            return;
        }
        // On a driver failure the connection is closed here and no field is set, so close() stays
        // a no-op and the driver's own negative code reaches the listener.
        int result = nativeOpen(connection.getFileDescriptor());
        if (result != 0) {
            connection.close();
            openFailed(listener, "the driver cannot open the camera", result);
            return;
        }
        // State is stored only once every step has succeeded; the context is kept because close()
        // needs it to unregister the receiver.
        mContext = context;
        mUsbDevice = device;
        mConnection = connection;
        mAttribute = new ImiDeviceAttribute(device.getSerialNumber());
        context.registerReceiver(mDetachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        listener.onOpenDeviceSuccess();
    }

    /**
     * The message holds no digits but the code's, since listeners read the code back from them.
     */
    private static void openFailed(OpenDeviceListener listener, String reason, int code) {
        // For example, a missing permission reaches the listener as "no permission for the camera:
        // -6".
        ImiLog.d("ImiDevice", reason);
        listener.onOpenDeviceFailed(reason + ": " + code);
    }

    /**
     * Undoes open(). Does nothing when no camera is open.
     */
    public void close() {
        if (null != mConnection) {
            // The receiver goes first so no disconnect notice fires mid-close; the driver is
            // closed while the descriptor it was given still belongs to an open connection.
            mContext.unregisterReceiver(mDetachReceiver);
            nativeClose();
            mConnection.close();
            mConnection = null;
            mUsbDevice = null;
            mAttribute = null;
            mContext = null;
        }
    }

    public void addDeviceStateListener(DeviceStateListener listener) {
        mStateListeners.add(listener);
    }

    /**
     * Null until an open() succeeds, and null again after close().
     */
    public ImiDeviceAttribute getAttribute() {
        return mAttribute;
    }

    public ImiFrameMode getCurrentFrameMode(ImiStreamType streamType) {
        return nativeGetCurrentFrameMode(streamType.toNative());
    }

    public int setFrameMode(ImiStreamType streamType, ImiFrameMode frameMode) {
        return nativeSetFrameMode(streamType.toNative(), frameMode.width, frameMode.height, frameMode.fps);
    }

    /**
     * Returns null when no frame came within timeoutMs.
     */
    public ByteBuffer readNextFrame(ImiStreamType streamType, int timeoutMs) {
        return nativeReadNextFrame(streamType.toNative(), timeoutMs);
    }

    // The driver's side. streams is a mask of ImiStreamType.toNative() values; 0 or a negative
    // error code is returned.

    public native int startStream(int streams);

    public native int stopStream(int streams);

    private native int nativeOpen(int fd);

    private native void nativeClose();

    private native ImiFrameMode nativeGetCurrentFrameMode(int stream);

    private native int nativeSetFrameMode(int stream, int width, int height, int fps);

    private native ByteBuffer nativeReadNextFrame(int stream, int timeoutMs);
}
