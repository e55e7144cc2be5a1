/*
 * The saved state the main-screen tests start from: two Wi-Fi networks, the second with three
 * devices (one present, two absent), a connected Wi-Fi, and the steps that open a device.
 */
package com.tools.netgel.netx;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

final class MainScreenFixture {

    static final String PHONE_MAC = "00:17:F2:12:34:56";
    static final String PHONE_IP = "127.0.0.20";
    static final String PRESENT_MAC = "00:E0:4C:00:00:12";
    static final String ABSENT_MAC = "00:0C:29:00:00:05";
    static final String NAMED_MAC = "00:11:32:00:00:09";
    static final String HOME_MAC = "00:1A:11:00:00:07";

    int homeId;
    int officeId;
    NetXDatabaseHelper db;

    /**
     * Saves the networks and devices, connects the Wi-Fi to the given network and makes the
     * second saved network the one the main screen starts at.
     */
    MainScreenFixture(String ssid, String bssid) throws Exception {
        // Saved rows go through the helper returned for the Robolectric application, and the db
        // field hands that same helper to tests.
        Application app = RuntimeEnvironment.getApplication();
        db = NetXDatabaseHelper.getInstance(app);
        homeId = db.addNetwork("Home", "00:11:22:33:44:01", false);
        officeId = db.addNetwork("Office", "00:11:22:33:44:02", false);
        // Each device gets its network id twice: as the addNetworkDevice argument and inside the
        // settings object built by device.
        db.addNetworkDevice(homeId, device(homeId, "127.0.0.7", HOME_MAC, "Speaker", null, "Google", 15, true));
        db.addNetworkDevice(officeId, device(officeId, "127.0.0.5", ABSENT_MAC, "vm", null, "VMware", 16, false));
        db.addNetworkDevice(officeId, device(officeId, "127.0.0.9", NAMED_MAC, "nas", "Backup NAS", "Synology", 6, false));
        db.addNetworkDevice(officeId, device(officeId, "127.0.0.12", PRESENT_MAC, "Desktop", null, "Realtek", 3, true));
        db.modifyLastScanNetworkId(officeId);

        // SSID and BSSID come from the constructor arguments, so each test chooses the connection
        // the phone reports, while the other fields are fixed.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiInfo).setBSSID(bssid);
        shadowOf(wifiInfo).setNetworkId(4);
        shadowOf(wifiInfo).setMacAddress(PHONE_MAC);
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(PHONE_IP));
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Installing the WifiInfo on the shadow WifiManager makes getConnectionInfo return this
        // object to the app under test.
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }

    /**
     * Builds one device with a single address, and notes may be null. Both option flags are set
     * from present, so each device here is either fully on or fully off; for example,
     * present=false gives BooleanPair(false, false).
     */
    static NetworkSettings device(int networkId, String ip, String mac, String title, String notes,
                                  String vendor, int type, boolean present) {
        List<String> addresses = new ArrayList<>();
        addresses.add(ip);
        NetworkSettings device = new NetworkSettings(type, addresses, mac, networkId);
        device.setTitle(title);
        device.setNotes(notes);
        device.setVendor(vendor);
        device.setOptions(new BooleanPair(present, present));
        return device;
    }

    static ActivityController<MainActivity> start() {
        // setup drives the activity through create, start, post-create, resume and visible. Idling
        // the main looper afterwards runs work posted during those steps before a test inspects
        // views.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Taps the list row of the device with this MAC and returns the details it opens.
     */
    static DeviceDetailsFragment open(MainActivity activity, String mac) {
        ListView listView = (ListView) activity.findViewById(R.id.listViewDevices);
        // Every row whose item MAC matches is clicked. With no match nothing is clicked, and the
        // method returns whatever fragment the details frame already holds, which may be null.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (mac.equals(((NetworkSettings) listView.getAdapter().getItem(i)).getMac())) {
                // A fresh row from getView stands in for the tapped view, and the position also
                // serves as the row id.
                listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, i);
            }
        }
        // Idling lets work posted by the click, such as a fragment transaction, finish before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (DeviceDetailsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutDetails);
    }

    static TabHost tabs(DeviceDetailsFragment details) {
        // Requires the fragment's view to exist, because getView is null before it is created.
        return (TabHost) details.getView().findViewById(R.id.tabHost);
    }

    /**
     * Taps the tab at this position and returns the fragment shown afterwards.
     */
    static android.support.v4.app.Fragment tap(DeviceDetailsFragment details, int position) {
        TabHost tabHost = tabs(details);
        tabHost.getTabWidget().getChildTabViewAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tab tag is read after idling, so it names the tab the click selected.
        return details.getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
    }
}
