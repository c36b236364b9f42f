package com.zalvavex.phone.run;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.okhttp.OkHttpUtils;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

/**
 * Runs Robolectric's (paused) main looper while the app's requests are answered: idle() until no
 * OkHttp call is running or queued, no parsing thread runs and nothing due is left on the main
 * looper, until(c) until c holds. Both fail after 10 s.
 */
public class Wait {

    private static final long TIMEOUT_MS = 10000;

    public static void idle() {
        final Dispatcher dispatcher = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        // the counts first: a call that ends in between has already posted its callback
        loop("requests to finish", () -> dispatcher.runningCallsCount() == 0
                && dispatcher.queuedCallsCount() == 0 && !parsing() && main.isIdle());
    }

    /** The app parses many answers on a plain new Thread (Thread-N), which then posts its rows to the main looper. */
    private static boolean parsing() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-") && t.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    public static void until(BooleanSupplier condition) {
        loop("the condition", condition);
    }

    private static void loop(String what, BooleanSupplier done) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            main.idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("waited 10 s for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
