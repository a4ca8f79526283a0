package com.velrero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.BackendStandIn;

import com.android.volley.RequestQueue;
import com.velrero.app.AppController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The host's part, for the start and the tests: the back-end stand-in behind the JVM's proxy, sign-in, and time passing. */
class Host {

    static BackendStandIn server;

    static BackendStandIn startBackend() throws IOException {
        if (server == null) {
            server = BackendStandIn.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Writes the signed-in user's id where sign-in would. */
    static void signIn(String userId) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.preference_file_name), Context.MODE_PRIVATE)
                .edit().putString("pitara_id", userId).commit();
    }

    /** Counts the requests the app queues from now on. */
    static int[] countRequests() throws Exception {
        Field queue = AppController.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        int[] asked = {0};
        ((RequestQueue) queue.get(AppController.getInstance())).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                asked[0]++;
            }
        });
        return asked;
    }

    /**
     * Runs the main looper while time passes as on a device, until the condition holds; false
     * after 10 s. The clock runs about twenty times faster than real time, so that an answer from
     * the network takes a measurable time, as Fragment1 expects.
     */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
                LockSupport.parkNanos(50_000);
            }
        });
        clock.start();
        try {
            long deadline = System.nanoTime() + 10_000_000_000L;
            while (System.nanoTime() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.getAsBoolean()) {
                    return true;
                }
                LockSupport.parkNanos(1_000_000);
            }
            return false;
        } finally {
            clock.interrupt();
            clock.join();
        }
    }
}
