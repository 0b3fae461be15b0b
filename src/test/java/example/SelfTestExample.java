/*
 * Starts a self test on a simulated depth+IR camera with a callback that completes or cancels a
 * future, waits up to 30 s for the report and prints each of its public fields by reflection.
 */
package example;

import camerastub.CameraStandIn;

import com.drarelio.api.iminect.ImiDeviceSelfTest;
import com.drarelio.api.iminect.ImiDeviceSelfTest.ImiDeviceSelfTestCallback;
import com.drarelio.api.iminect.ImiDeviceSelfTest.ImiDeviceTestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a self test on a depth+IR camera, the stand-in of stubs/, as an app would, and prints the
 * report: mvn -B test -Dtest=SelfTestExample
 */
@RunWith(RobolectricTestRunner.class)
public class SelfTestExample
{
    @Test
    public void runSelfTest() throws Exception {
        CameraStandIn.plugIn(0x0300, "A200CPLV3-0001", true);
        CompletableFuture<ImiDeviceTestData> report = new CompletableFuture<>();
        // Try-with-resources stops the clock thread before the finally block destroys the self
        // test.
        try (AutoCloseable clock = CameraStandIn.runClock()) {
            int result = ImiDeviceSelfTest.getInstance().startSelfTest(3, new ImiDeviceSelfTestCallback() {
                @Override
                public void onSelfTestStart() {
                    System.out.println("self test started");
                }

                @Override
                public void onSelfTestAbort() {
                    // Cancelling makes report.get throw CancellationException at once, so an
                    // aborted run fails instead of waiting out the 30 s.
                    report.cancel(false);
                }

                @Override
                public void onSelfTestComplete(ImiDeviceTestData data) {
                    report.complete(data);
                }
            });
            System.out.println("startSelfTest returned " + result);
            ImiDeviceTestData data = report.get(30, TimeUnit.SECONDS);
            for (Field field : ImiDeviceTestData.class.getFields()) {
                // getFields lists only public fields, and synthetic ones added by instrumentation
                // are not part of the report.
                if (field.isSynthetic()) {
                    continue; // Robolectric's own
                }
                System.out.println(field.getName() + " = " + field.get(data));
            }
        } finally {
            ImiDeviceSelfTest.destroy();
        }
    }
}
