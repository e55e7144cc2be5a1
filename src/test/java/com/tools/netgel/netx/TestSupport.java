/*
 * Shared steps of the tests: a fresh app state for each test, and waiting for the app's
 * background tasks while the main looper runs.
 */
package com.tools.netgel.netx;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

final class TestSupport {

    private TestSupport() {
    }

    /**
     * Drops the singletons that a previous test of the same sandbox built.
     */
    static void reset() {
        NetXApp.instance = null;
        NetXDatabaseHelper.instance = null;
        NetXApp.scanMode = 0;
    }

    /**
     * Runs the main looper until the condition holds, for at most the given milliseconds.
     */
    static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }
}
