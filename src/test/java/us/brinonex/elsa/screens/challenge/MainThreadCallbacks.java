package us.brinonex.elsa.screens.challenge;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.rules.ExternalResource;

import retrofit2.Retrofit;

/**
 * Test-only: Retrofit answers enqueued calls on the main thread on a device (its Android platform,
 * chosen when the VM is Dalvik). On the test JVM it picks the plain platform and calls back on
 * OkHttp's threads, where toasts, dialogs and Glide refuse to run. For one test this puts Retrofit's
 * Android platform in place, so callbacks arrive on the main looper as on a device; the old one is
 * put back afterwards. Shared by the event tests.
 */
public class MainThreadCallbacks extends ExternalResource {
    private Object previous;

    @Override
    protected void before() throws Throwable {
        Class<?> platform = Class.forName("retrofit2.Platform", true, Retrofit.class.getClassLoader());
        Constructor<?> android = Class.forName("retrofit2.Platform$Android", true, Retrofit.class.getClassLoader())
                .getDeclaredConstructor();
        android.setAccessible(true);
        previous = swap(platform, android.newInstance());
    }

    @Override
    protected void after() {
        try {
            swap(Class.forName("retrofit2.Platform", true, Retrofit.class.getClassLoader()), previous);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object swap(Class<?> platform, Object value) throws Exception {
        Field field = platform.getDeclaredField("PLATFORM");
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        Object base = unsafe.staticFieldBase(field);
        long offset = unsafe.staticFieldOffset(field);
        Object old = unsafe.getObject(base, offset);
        unsafe.putObject(base, offset, value);
        return old;
    }
}
