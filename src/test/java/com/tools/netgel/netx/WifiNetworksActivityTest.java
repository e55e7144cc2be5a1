/*
 * Robolectric tests for the Wi-Fi networks screen. They drive the activity through setup, changing
 * scan results, pager page switches, pause and resume, the back key, Wi-Fi being off and a refused
 * location permission. Results are observed from outside: list rows are read as joined text, graph
 * bitmaps are probed for painted pixels, receivers are read from the shadow application, and scan
 * broadcasts and pool threads are counted. Scans are picked up asynchronously, so most checks poll
 * through TestSupport.waitFor with a timeout instead of asserting at once.
 */
package com.tools.netgel.netx;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Bitmap drawing produce real pixels, which the drawn helper needs in
 * order to read graph colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiNetworksActivityTest {

    /**
     * Both fields are set fresh in setUp before each test, and the helpers and tests share them.
     */
    private Application application;
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        TestSupport.reset();
        // The flag is static, so it survives from one test to the next in the same process;
        // resetting it starts every test with the scan receiver unregistered.
        ReflectionHelpers.setStaticField(WifiNetworksActivity.class, "scanReceiverRegistered", false);
        application = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        // Each test starts with no networks until it supplies its own scan results.
        shadowOf(wifiManager).setScanResults(new ArrayList<ScanResult>());
    }

    /**
     * Sets the public ScanResult fields directly and leaves channel width and centerFreq0 at their
     * defaults; the wide-channel part of the first test changes them afterwards.
     */
    private static ScanResult network(String ssid, String bssid, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.frequency = frequency;
        result.level = level;
        return result;
    }

    /**
     * Returns the view of the first fragment of that type that has created its view, or null when
     * the pager has not built that page yet.
     */
    private static View page(WifiNetworksActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        return null;
    }

    /**
     * Each attached child row becomes "SSID|BSSID|channel|level", e.g.
     * "Home|00:11:22:33:44:01|Channel 1|-40 dBm". Only laid-out children are read, so this
     * reflects what is on screen rather than the adapter count. The page must already exist.
     */
    private static List<String> rows(WifiNetworksActivity activity, Class<? extends Fragment> type) {
        List<String> rows = new ArrayList<>();
        ListView list = (ListView) page(activity, type).findViewById(R.id.wifiListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.textViewSSID) + "|" + text(row, R.id.textViewBSSID) + "|"
                    + text(row, R.id.textViewChannel) + "|" + text(row, R.id.textViewLevel));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Whether the graph of the page has painted pixels just above its baseline at the given
     * frequency, for a band of the given width in MHz starting at low.
     */
    private static boolean drawn(WifiNetworksActivity activity, Class<? extends Fragment> type, int low, int span, int frequency) {
        View view = page(activity, type);
        Drawable drawable = view == null ? null : ((ImageView) view.findViewById(R.id.imageViewWifiGraph)).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Maps a frequency linearly onto the bitmap width, multiplying before dividing so integer
        // truncation loses little. With low 2402 and span 80, frequency 2437 gives x = 35 * width
        // / 80, about 44% of the way across.
        int x = (frequency - low) * bitmap.getWidth() / span;
        // The pixel is sampled 60 px above the bottom edge, and any non-zero alpha counts as
        // painted, so an untouched transparent background reads as nothing drawn.
        return Color.alpha(bitmap.getPixel(x, bitmap.getHeight() - 60)) != 0;
    }

    /**
     * Switches pages without smooth scrolling so the change is immediate, then reads the header
     * label from the whole window.
     */
    private static String title(WifiNetworksActivity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(page, false);
        return text(activity.getWindow().getDecorView(), R.id.textViewWifiType);
    }

    /**
     * Keeps only receivers whose classes are nested in WifiNetworksActivity, sorted by simple name
     * so registration order does not affect comparisons.
     */
    private static List<String> receivers() {
        List<String> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver().getClass().getEnclosingClass() == WifiNetworksActivity.class) {
                receivers.add(wrapper.getBroadcastReceiver().getClass().getSimpleName());
            }
        }
        Collections.sort(receivers);
        return receivers;
    }

    @Test
    public void scansListAndDrawBothBands() throws Exception {
        // The permission is granted before setup. In the second test a denied permission instead
        // leads to a request with code 1.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<WifiNetworksActivity> controller = Robolectric.buildActivity(WifiNetworksActivity.class).setup();
        final WifiNetworksActivity activity = controller.get();
        TextView status = (TextView) activity.findViewById(R.id.textViewWifiEnable);
        View pager = activity.findViewById(R.id.viewpager);
        // With no scan results yet, the status text shows the scanning message and the pager stays
        // hidden.
        assertEquals(activity.getString(R.string.wifi_scanning), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.INVISIBLE, pager.getVisibility());
        // With Wi-Fi on and permission granted, both receivers are registered.
        assertEquals(Arrays.asList("ConnectivityReceiver", "ScanResultReceiver"), receivers());

        shadowOf(wifiManager).setScanResults(Arrays.asList(
                network("Home", "00:11:22:33:44:01", 2412, -40),
                network("Cafe", "00:11:22:33:44:02", 2437, -70),
                network("Low", "00:11:22:33:44:03", 5180, -50),
                network("Mid", "00:11:22:33:44:04", 5500, -60),
                network("Up", "00:11:22:33:44:05", 5745, -45)));
        // Only the two 2.4 GHz networks appear on the first list. 2412 MHz maps to channel 1 and
        // 2437 MHz to channel 6, and later 2462 MHz maps to channel 11.
        final List<String> first = Arrays.asList("Home|00:11:22:33:44:01|Channel 1|-40 dBm",
                "Cafe|00:11:22:33:44:02|Channel 6|-70 dBm");
        assertTrue(TestSupport.waitFor(() -> first.equals(rows(activity, WifiListFragment.class))
                && drawn(activity, WifiGraph24Fragment.class, 2402, 80, 2437), 20000));
        assertEquals(View.INVISIBLE, status.getVisibility());
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertTrue(drawn(activity, WifiGraph24Fragment.class, 2402, 80, 2412));
        // No network in this first scan is at 2462 MHz, so that part of the graph stays empty.
        assertFalse(drawn(activity, WifiGraph24Fragment.class, 2402, 80, 2462));

        // The new scan replaces the old one completely, so Home and Cafe must disappear from both
        // the list and the graph.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                network("Next", "00:11:22:33:44:06", 2462, -55),
                network("Low", "00:11:22:33:44:03", 5180, -50),
                network("Mid", "00:11:22:33:44:04", 5500, -60),
                network("Up", "00:11:22:33:44:05", 5745, -45)));
        assertTrue(TestSupport.waitFor(() -> rows(activity, WifiListFragment.class).equals(
                Collections.singletonList("Next|00:11:22:33:44:06|Channel 11|-55 dBm")), 20000));
        // The graph is repainted rather than drawn on top of the old one, so the earlier 2412 MHz
        // peak must be gone.
        assertTrue(TestSupport.waitFor(() -> drawn(activity, WifiGraph24Fragment.class, 2402, 80, 2462)
                && !drawn(activity, WifiGraph24Fragment.class, 2402, 80, 2412), 20000));

        assertEquals("Wi-Fi 5 GHz  (Low)", title(activity, 3));
        assertTrue(TestSupport.waitFor(() -> drawn(activity, WifiGraph5LowFragment.class, 5170, 160, 5180)
                && drawn(activity, WifiGraph5MiddleFragment.class, 5490, 220, 5500), 20000));
        // The low graph covers 5170 to 5330 MHz and has only the 5180 network, so 5260 stays
        // blank; likewise 5600 in the middle graph, which covers 5490 to 5710.
        assertFalse(drawn(activity, WifiGraph5LowFragment.class, 5170, 160, 5260));
        assertFalse(drawn(activity, WifiGraph5MiddleFragment.class, 5490, 220, 5600));
        // Channels follow from 5000 + 5 × channel: 5180 gives 36, 5500 gives 100 and 5745 gives
        // 149.
        assertEquals(Arrays.asList("Low|00:11:22:33:44:03|Channel 36|-50 dBm",
                "Mid|00:11:22:33:44:04|Channel 100|-60 dBm", "Up|00:11:22:33:44:05|Channel 149|-45 dBm"),
                rows(activity, WifiListFragmentSecond.class));

        assertEquals("Wi-Fi 5 GHz  (Upper)", title(activity, 5));
        assertTrue(TestSupport.waitFor(() -> drawn(activity, WifiGraph5UpperFragment.class, 5735, 100, 5745), 20000));
        assertFalse(drawn(activity, WifiGraph5UpperFragment.class, 5735, 100, 5805));
        assertEquals("Wi-Fi 5 GHz  (Middle)", title(activity, 4));
        assertEquals("Wi-Fi 5 GHz", title(activity, 2));
        assertEquals("Wi-Fi 2.4 GHz", title(activity, 1));
        // Pages 0 and 1 share the 2.4 GHz title, page 2 the plain 5 GHz title, and pages 3 to 5
        // the Low, Middle and Upper sub-bands.
        assertEquals("Wi-Fi 2.4 GHz", title(activity, 0));

        // A 40 MHz network spans its centre frequency plus and minus 20 MHz in each graph.
        List<ScanResult> wide = Arrays.asList(network("W24", "00:11:22:33:44:07", 2462, -40),
                network("WLow", "00:11:22:33:44:08", 5180, -40), network("WMid", "00:11:22:33:44:09", 5520, -40),
                network("WUp", "00:11:22:33:44:0A", 5745, -40));
        // Each probe below lies inside the 40 MHz span but outside a 20 MHz span around the
        // primary frequency. For example, 2452 ± 20 covers 2435, while 2462 ± 10 does not;
        // likewise 5206, 5495 and 5771 for centres 5190, 5510 and 5755.
        int[] centres = {2452, 5190, 5510, 5755};
        for (int i = 0; i < centres.length; i++) {
            wide.get(i).channelWidth = ScanResult.CHANNEL_WIDTH_40MHZ;
            wide.get(i).centerFreq0 = centres[i];
        }
        shadowOf(wifiManager).setScanResults(wide);
        assertTrue(TestSupport.waitFor(() -> drawn(activity, WifiGraph24Fragment.class, 2402, 80, 2435), 20000));
        title(activity, 3);
        assertTrue(TestSupport.waitFor(() -> drawn(activity, WifiGraph5LowFragment.class, 5170, 160, 5206)
                && drawn(activity, WifiGraph5MiddleFragment.class, 5490, 220, 5495), 20000));
        title(activity, 5);
        assertTrue(TestSupport.waitFor(() -> drawn(activity, WifiGraph5UpperFragment.class, 5735, 100, 5771), 20000));

        // Leaving the screen stops the scan and ends the scan threads; coming back scans again.
        int threads = poolThreads();
        // Two connectivity broadcasts reach the registered ConnectivityReceiver while the screen
        // is active; the pause checks that follow must hold after them.
        application.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        application.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // An always-false condition makes waitFor act as a plain 300 ms delay.
        TestSupport.waitFor(() -> false, 300);
        controller.pause();
        assertFalse(scanned(3000));
        // Pausing must end some of the scan threads. The count covers every default-named pool
        // thread in the process, so only a decrease is asserted.
        assertTrue(poolThreads() < threads);
        controller.resume();
        assertTrue(scanned(3000));

        // Going back finishes the activity, unregisters both receivers and stops all further
        // scans.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Collections.emptyList(), receivers());
        assertFalse(scanned(3000));
    }

    /**
     * Whether a Wi-Fi scan was started within the given milliseconds, after half a second for the
     * scans already under way.
     */
    private boolean scanned(long millis) throws Exception {
        // The first delay lets scans already under way broadcast before the list is cleared, so
        // only scans started afterwards count.
        TestSupport.waitFor(() -> false, 500);
        shadowOf(application).clearBroadcastIntents();
        TestSupport.waitFor(() -> false, millis);
        // A results-available broadcast is taken as the sign that a scan ran.
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts live threads named in the "pool-N-thread-M" form used by the default Executors thread
     * factory.
     */
    private static int poolThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("pool-\\d+-thread-\\d+")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void wifiOffAndPermissionRefused() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With Wi-Fi off, the status asks the user to enable it, the pager stays hidden and only
        // the connectivity receiver is registered.
        wifiManager.setWifiEnabled(false);
        WifiNetworksActivity activity = Robolectric.buildActivity(WifiNetworksActivity.class).setup().get();
        assertEquals(activity.getString(R.string.wifi_enable), text(activity.getWindow().getDecorView(), R.id.textViewWifiEnable));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
        assertEquals(Collections.singletonList("ConnectivityReceiver"), receivers());

        // Permission is now refused while Wi-Fi is on, so the new activity must request the
        // permission itself.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        wifiManager.setWifiEnabled(true);
        activity = Robolectric.buildActivity(WifiNetworksActivity.class).setup().get();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Simulates the user refusing the request. A toast reports it, and the scan receiver is
        // never registered.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertFalse(receivers().contains("ScanResultReceiver"));
    }
}
