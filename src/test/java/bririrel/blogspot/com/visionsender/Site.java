package bririrel.blogspot.com.visionsender;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import example.SiteServer;

/**
 * Test helper: starts the blog stand-in with the shipped data and runs the main looper until a
 * condition holds.
 */
final class Site {
    private Site() {
    }

    static void start() throws Exception {
        SiteServer.start(new File("stubs/example/site.json"));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
