/*
 * Robolectric tests of start-up through SplashActivity. launch stores a scan interval, builds the
 * splash, waits up to 20 seconds for it to finish, and checks that MainActivity comes next. The
 * first test then checks the created folders, the rebuilt NetXApp, both notification channels and
 * that the monitor service was started. The second test checks that an interval of 0 stops the
 * service instead.
 */
package com.tools.netgel.netx;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Application application;

    @Before
    public void setUp() {
        TestSupport.reset();
        application = RuntimeEnvironment.getApplication();
    }

    /**
     * The interval is written before the splash is built, so the start-up already sees it.
     */
    private Activity launch(int interval) throws Exception {
        NetXDatabaseHelper.getInstance(application).modifyWifiScanInterval(interval);
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(() -> splash.isFinishing(), 20000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return splash;
    }

    @Test
    public void freshInstallMakesFoldersChannelsAndStartsMonitor() throws Exception {
        String root = Environment.getExternalStorageDirectory().getPath();
        String[] dirs = {NetXDatabaseHelper.logDir, NetXDatabaseHelper.exportDir, NetXDatabaseHelper.backupDir};
        for (String dir : dirs) {
            // None of the three folders may exist before the launch, so their presence afterwards
            // comes from the splash.
            assertFalse(new File(root + dir).exists());
        }
        // A NetXApp instance is created first and the MAC-hiding setting is changed only in the
        // database. The splash must replace that instance with a new one that carries the stored
        // value 1.
        NetXApp stale = NetXApp.getInstance(application);
        NetXDatabaseHelper.getInstance(application).modifyHideMACAddress(1);

        launch(30);

        for (String dir : dirs) {
            assertTrue(dir, new File(root + dir).isDirectory());
        }
        assertNotSame(stale, NetXApp.instance);
        assertEquals(1, NetXApp.instance.getHideMACAddress());
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service channel must have low importance and the notification channel high
        // importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(NetXApp.serviceIdText).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(NetXApp.notificationIdText).getImportance());
        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(NetworkMonitorService.class.getName(), service.getComponent().getClassName());
        // Starting the service must not be paired with a stop.
        assertNull(shadowOf(application).getNextStoppedService());
    }

    @Test
    public void zeroIntervalStopsMonitor() throws Exception {
        launch(0);

        Intent stopped = shadowOf(application).getNextStoppedService();
        assertEquals(NetworkMonitorService.class.getName(), stopped.getComponent().getClassName());
        // With interval 0 the order is reversed: a stop and no start.
        assertNull(shadowOf(application).getNextStartedService());
    }
}
