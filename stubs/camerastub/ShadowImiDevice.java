// Stand-in for the camera and its native driver library: a Robolectric shadow of ImiDevice's
// native methods. It is not the real driver.
package camerastub;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.drarelio.api.iminect.ImiDevice;
import com.drarelio.api.iminect.ImiErrorCode;
import com.drarelio.api.iminect.ImiFrameMode;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Each stream, one bit, gives frames at its frame mode's rate by Robolectric's clock from the
 * moment it starts, while it runs, is not broken and a 0x2DBB camera is plugged in. A read
 * waits for the next frame at most its timeout, in real time.
 */
@Implements(ImiDevice.class)
public class ShadowImiDevice
{
    private static final ImiFrameMode DEFAULT_MODE = new ImiFrameMode(640, 480, 30);

    private static int brokenStreams = 0;

    private boolean open = false;
    private int startedStreams = 0;
    private final Map<Integer, ImiFrameMode> modes = new HashMap<>();
    private final Map<Integer, Double> nextFrameDue = new HashMap<>();

    /**
     * The given streams, a mask, start but give no frames, as a broken sensor's do; 0 mends them.
     */
    public static void breakStreams(int streams) {
        brokenStreams = streams;
    }

    @Implementation
    protected synchronized int nativeOpen(int fd) {
        open = fd >= 0;
        return open ? 0 : ImiErrorCode.IMI_OPEN_FAILED.toNative();
    }

    @Implementation
    protected synchronized void nativeClose() {
        open = false;
        startedStreams = 0;
        nextFrameDue.clear();
    }

    @Implementation
    protected synchronized ImiFrameMode nativeGetCurrentFrameMode(int stream) {
        return modes.getOrDefault(stream, DEFAULT_MODE);
    }

    @Implementation
    protected synchronized int nativeSetFrameMode(int stream, int width, int height, int fps) {
        modes.put(stream, new ImiFrameMode(width, height, fps));
        return 0;
    }

    @Implementation
    protected synchronized int startStream(int streams) {
        if (!open) {
            return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        }
        startedStreams |= streams;
        for (int bit = 1; bit != 0; bit <<= 1) {
            if (0 != (streams & bit)) {
                nextFrameDue.put(bit, SystemClock.uptimeMillis() + framePeriod(bit));
            }
        }
        return 0;
    }

    @Implementation
    protected synchronized int stopStream(int streams) {
        startedStreams &= ~streams;
        nextFrameDue.keySet().removeIf(bit -> (bit & streams) != 0);
        return 0;
    }

    @Implementation
    protected ByteBuffer nativeReadNextFrame(int stream, int timeoutMs) throws InterruptedException {
        boolean plugged = cameraPlugged();
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        do {
            synchronized (this) {
                Double due = nextFrameDue.get(stream);
                if (plugged && (0 != (startedStreams & stream & ~brokenStreams)) && (null != due) && (SystemClock.uptimeMillis() >= due)) {
                    nextFrameDue.put(stream, due + framePeriod(stream));
                    ImiFrameMode mode = nativeGetCurrentFrameMode(stream);
                    return ByteBuffer.allocate(mode.width * mode.height * 2);
                }
            }
            Thread.sleep(1);
        } while (System.nanoTime() < end);
        return null;
    }

    private double framePeriod(int stream) {
        return 1000.0 / nativeGetCurrentFrameMode(stream).fps;
    }

    private static boolean cameraPlugged() {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == CameraStandIn.VENDOR_ID) {
                return true;
            }
        }
        return false;
    }
}
