/*
 * Shared steps of the tests: a fresh app state for each test, and waiting for the app's
 * background tasks while the main looper runs.
 */
package com.tools.netgel.netx;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

final class TestSupport {

    private TestSupport() {
    }

    /**
     * Drops the singletons, and the broadcast receivers of old activities, that a previous test of
     * the same sandbox left.
     */
    static void reset() {
        NetXApp.instance = null;
        NetXDatabaseHelper.instance = null;
        NetXApp.hideLog = 0;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        BaseDrawerFragmentActivity.localBroadcastManager = null;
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
