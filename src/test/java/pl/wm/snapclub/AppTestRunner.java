package pl.wm.snapclub;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import stubserver.StubServer;

/**
 * Robolectric with the app's backend: one stand-in server per test run on a free loopback port,
 * which the app's settings point at. java.vm.name reads as on a device, so Retrofit hands its
 * answers to the main looper as it does there.
 */
public class AppTestRunner extends RobolectricTestRunner {
    static {
        try {
            String base = new StubServer(0).baseUrl();
            System.setProperty("snapclub.api.url", base);
            System.setProperty("snapclub.backend.url", base);
            System.setProperty("snapclub.service.url", base);
            System.setProperty("java.vm.name", "Dalvik");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
