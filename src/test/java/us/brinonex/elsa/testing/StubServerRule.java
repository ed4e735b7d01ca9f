package us.brinonex.elsa.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubserver.LocalServer;

/**
 * Starts the stand-in server on a free loopback port for one test and points the app's own
 * server setting (ServerConnectionConfig + the stag.*.url preferences) at it.
 */
public class StubServerRule extends ExternalResource {

    @Override
    protected void before() throws Throwable {
        LocalServer.start();
        LocalServer.pointApp(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        LocalServer.shutdown();
    }

    /**
     * Lets time pass on the main looper (20 ms steps, real and fake) until the condition holds:
     * network callbacks and delayed tasks arrive on it.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
