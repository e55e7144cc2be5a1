/*
 * NetworkMonitorService on a saved monitored Wi-Fi network. Runs in the network namespace
 * netx-test (surefire's netns execution), whose ARP table the test fills with ip neigh.
 */
package com.tools.netgel.netx;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorServiceTest {

    private NetXDatabaseHelper databaseHelper;
    private NetworkMonitorService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // connectedDevices is static, so it is replaced with an empty map; otherwise it would keep
        // devices from an earlier test in the same JVM.
        NetworkMonitorService.connectedDevices = new TreeMap<>();
        // Empties the ARP table of veth0 so only the entries this test adds are visible to the
        // scan.
        ip("neigh", "flush", "dev", "veth0");
        Application app = RuntimeEnvironment.getApplication();
        databaseHelper = NetXDatabaseHelper.getInstance(app);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("NetXTest");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 10 | 231 << 8 | 1 << 24;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void reportsNewDevicesAfterSilentBaseline() throws Exception {
        int networkId = databaseHelper.addNetwork("NetXTest", "AA:BB:CC:DD:EE:FF", true);
        saveDevice(networkId, 6, false, false);
        saveDevice(networkId, 7, true, true);
        // A scan interval of 1 keeps onHandleIntent looping. Setting it to 0 later is what lets
        // the loop thread end.
        databaseHelper.modifyWifiScanInterval(1);

        service = Robolectric.buildService(NetworkMonitorService.class).create().get();
        // Building the service with create is expected to put it in the foreground on the service
        // channel.
        assertEquals(NetXApp.serviceIdText, shadowOf(service).getLastForegroundNotification().getChannelId());
        NotificationManager notificationManager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        arp(1, 2);
        // onHandleIntent runs on its own thread because it loops until the interval is 0. The test
        // thread meanwhile observes each pass through the discoveryTask field.
        Thread loop = new Thread(() -> service.onHandleIntent(null));
        loop.start();
        AsyncTask<?, ?, ?> first = passDone(null);
        // After the first pass there is no notification and device 1 is not saved, so the devices
        // seen on the first pass count as the baseline.
        assertNull(shadowOf(notificationManager).getNotification(NetXApp.notificationId));
        assertNull(databaseHelper.getFilteredNetworkDevices(networkId).getByMac(mac(1)));

        arp(1, 2, 3);
        AsyncTask<?, ?, ?> second = passDone(first);
        Notification notification = shadowOf(notificationManager).getNotification(NetXApp.notificationId);
        assertEquals(NetXApp.notificationIdText, notification.getChannelId());
        assertEquals("1 new device connected", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Device 10.231.0.13 is connected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NetworkSettings stored = databaseHelper.getFilteredNetworkDevices(networkId).getByMac(mac(3));
        assertEquals("10.231.0.13", stored.getAddresses().get(0));
        // The expected type id is read from the entry at index 19 of the app's device types
        // instead of being fixed here.
        assertEquals(NetXApp.getInstance(service).getDeviceTypes().get(19).getId(), stored.getTypeId());
        assertEquals("Synology", stored.getVendor());
        // A device found by the service is saved with both option flags true.
        assertTrue(stored.getOptions().getFirst() && stored.getOptions().getSecond());

        arp(1, 2, 3, 4, 5, 6);
        // Waiting until a task other than the second exists ensures a pass has begun with six ARP
        // entries before the interval drops to 0 and the loop is expected to end.
        assertTrue(TestSupport.waitFor(() -> currentTask() != second, 30000));
        databaseHelper.modifyWifiScanInterval(0);
        loop.join(10000);
        assertFalse(loop.isAlive());
        passDone(second);
        notification = shadowOf(notificationManager).getNotification(NetXApp.notificationId);
        assertEquals("3 new devices connected", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The list holds .13, .14 and .15: device 3 from the previous pass appears again beside 4
        // and 5, while device 6, which was saved before, is not listed.
        assertEquals("Devices:\n10.231.0.13\n10.231.0.14\n10.231.0.15\nare connected",
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        DeviceRegistry registry = databaseHelper.getFilteredNetworkDevices(networkId);
        // Device 6 keeps its first flag false but now has its second flag true after showing up in
        // the ARP table. Device 7, absent from the table, keeps its first flag true and loses the
        // second.
        assertFalse(registry.getByMac(mac(6)).getOptions().getFirst());
        assertTrue(registry.getByMac(mac(6)).getOptions().getSecond());
        assertTrue(registry.getByMac(mac(7)).getOptions().getFirst());
        assertFalse(registry.getByMac(mac(7)).getOptions().getSecond());
        assertTrue(registry.getByMac(mac(3)).getOptions().getSecond());
    }

    private AsyncTask<?, ?, ?> currentTask() {
        // Reads the service's private discoveryTask by reflection; it is null until the first pass
        // creates one.
        return ReflectionHelpers.getField(service, "discoveryTask");
    }

    private AsyncTask<?, ?, ?> passDone(AsyncTask<?, ?, ?> previous) throws Exception {
        // Waits up to 60 s for a finished task that is a different object from previous. Passing
        // null lets any finished task qualify.
        assertTrue(TestSupport.waitFor(() -> currentTask() != null && currentTask() != previous
                && currentTask().getStatus() == AsyncTask.Status.FINISHED, 60000));
        return currentTask();
    }

    private void saveDevice(int networkId, int n, boolean monitored, boolean present) {
        List<String> addresses = new ArrayList<>();
        addresses.add("10.231.0." + (10 + n));
        NetworkSettings device = new NetworkSettings(0, addresses, mac(n), networkId);
        device.setOptions(new BooleanPair(monitored, present));
        databaseHelper.addNetworkDevice(networkId, device);
    }

    private static String mac(int n) {
        // Single-digit n gives a well-formed MAC, for example n=3 gives 00:11:32:00:00:03, and
        // every caller uses 1 to 7.
        return "00:11:32:00:00:0" + n;
    }

    private static void arp(int... devices) throws Exception {
        for (int n : devices) {
            // replace adds the entry or overwrites an existing one, so calling arp again with
            // devices already in the table does not fail. Device n is placed at 10.231.0.(10+n).
            ip("neigh", "replace", "10.231.0." + (10 + n), "lladdr", mac(n), "dev", "veth0", "nud", "reachable");
        }
    }

    private static void ip(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add("ip");
        for (String arg : args) {
            command.add(arg);
        }
        // Output goes to the test console, and any non-zero exit status of ip fails the test at
        // once.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
