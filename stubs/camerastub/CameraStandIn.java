// Stand-in for the USB camera's plugging and for time passing: it plugs a 0x2DBB camera into
// Robolectric's ShadowUsbManager and moves Robolectric's clock. It is not the real device.
package camerastub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class CameraStandIn
{
    public static final int VENDOR_ID = 0x2DBB;

    /**
     * Plugs in a camera of the given product id and serial number, with permission granted (or
     * not).
     */
    public static UsbDevice plugIn(int productId, String serial, boolean permission) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, productId, 0, 0, 0,
                "maker", "depth camera", "1.0", new UsbConfiguration[0], serial,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /**
     * Removes the camera and sends ACTION_USB_DEVICE_DETACHED, as Android does. Call it on the
     * main thread.
     */
    public static void unplug(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves Robolectric's clock 10 ms every 10 ms of real time until the returned handle is
     * closed.
     */
    public static AutoCloseable runClock() {
        Thread ticker = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(10);
                    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                }
            } catch (InterruptedException e) {
                // closed
            }
        }, "clock");
        ticker.setDaemon(true);
        ticker.start();
        return () -> {
            ticker.interrupt();
            ticker.join();
        };
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }
}
