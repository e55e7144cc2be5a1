package com.tools.netgel.netx;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.reset();
        Application application = RuntimeEnvironment.getApplication();
        prefs = application.getSharedPreferences("apprater", 0);
    }

    private int dialogsAfterLaunch(long launchCount, long daysSinceFirst) {
        prefs.edit().putLong("launch_count", launchCount)
                .putLong("date_firstlaunch", System.currentTimeMillis() - daysSinceFirst * DAY).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void firstLaunchStampsDateAndShowsNothing() {
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(1, prefs.getLong("launch_count", 0));
        assertTrue(prefs.getLong("date_firstlaunch", 0) >= before);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void showsFromThirdLaunchAfterThreeDaysUntilNo() {
        assertEquals(0, dialogsAfterLaunch(1, 4));
        assertEquals(0, dialogsAfterLaunch(2, 2));
        assertEquals(1, dialogsAfterLaunch(2, 4));
        assertEquals(3, prefs.getLong("launch_count", 0));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.textViewNo).performClick();

        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertFalse(dialog.isShowing());
        assertEquals(1, dialogsAfterLaunch(3, 4));
    }
}
