/*
 * Drives MainActivity under Robolectric against the data MainScreenFixture seeds. It covers how
 * the connected network is saved and selected, which rows the device list shows, opening and
 * closing device details, surviving recreation, the drawer's effect on the network spinner, and
 * where each drawer entry leads. rows() renders each list row as "name ip mac" so a whole list is
 * checked in one assertion. setUp clears WebActivity.startUrl so the help test sees only a URL set
 * during that test.
 */
package com.tools.netgel.netx;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        WebActivity.startUrl = null;
    }

    private static List<String> rows(MainActivity activity) {
        ListView listView = (ListView) activity.findViewById(R.id.listViewDevices);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            rows.add(((TextView) row.findViewById(R.id.textViewName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewIPAddress)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewMACAddress)).getText());
        }
        return rows;
    }

    @Test
    public void addsConnectedNetworkAndListsPhoneThenSavedDevicesAndOpensDetails() throws Exception {
        // The connected network is Cafe with a lowercase BSSID. The lookup below with the
        // uppercase form still finds it, saved as monitored, which makes three networks in total.
        MainScreenFixture fixture = new MainScreenFixture("Cafe", "aa:bb:cc:dd:ee:03");
        MainActivity activity = MainScreenFixture.start().get();

        NetworkDevice cafe = fixture.db.getNetworkByName("Cafe", "AA:BB:CC:DD:EE:03");
        assertTrue(cafe.getMonitored().getFlag());
        assertEquals(3, fixture.db.getNetworks().size());

        // Even though Cafe was just saved, the spinner still selects Office, and the current
        // network id equals the fixture's officeId.
        CustomSpinnerWithClick spinner = (CustomSpinnerWithClick) activity.findViewById(R.id.spinnerNetwork);
        assertEquals(3, spinner.getCount());
        assertEquals("Office", spinner.getSelectedItem());
        assertEquals(fixture.officeId, activity.getCurrentNetwork().getNetworkId());

        // The phone's own entry comes first, followed by the saved devices in the order listed.
        assertEquals(Arrays.asList(
                Build.MODEL + " " + MainScreenFixture.PHONE_IP + " " + MainScreenFixture.PHONE_MAC,
                "Desktop 127.0.0.12 " + MainScreenFixture.PRESENT_MAC,
                "vm 127.0.0.5 " + MainScreenFixture.ABSENT_MAC,
                "Backup NAS 127.0.0.9 " + MainScreenFixture.NAMED_MAC), rows(activity));

        ListView listView = (ListView) activity.findViewById(R.id.listViewDevices);
        // The first adapter item is a ScanProfile with index 1, and the registry returns that same
        // object for the phone's MAC.
        ScanProfile phone = (ScanProfile) listView.getAdapter().getItem(0);
        assertEquals(1, phone.index);
        assertEquals("Apple", phone.vendor);
        assertEquals(MainScreenFixture.PHONE_IP, phone.ipAddress);
        assertSame(phone, activity.getDeviceRegistry().getByMac(MainScreenFixture.PHONE_MAC));

        // Opening details passes the MAC as the network_device_mac argument, hides the list and
        // shows the fragment. After back, the looper is idled so the pop finishes before the list
        // is checked again.
        DeviceDetailsFragment details = MainScreenFixture.open(activity, MainScreenFixture.NAMED_MAC);
        assertEquals(MainScreenFixture.NAMED_MAC, details.getArguments().getString("network_device_mac"));
        assertEquals("Backup NAS", details.device.getNotes());
        assertEquals(View.GONE, listView.getVisibility());
        assertTrue(details.isVisible());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, listView.getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutDetails));
    }

    @Test
    public void detailsAndTheirTabStayShownWhenTheScreenIsRecreated() throws Exception {
        new MainScreenFixture("Office", "00:11:22:33:44:02");
        ActivityController<MainActivity> controller = MainScreenFixture.start();
        // Selects tab 2 before recreating, so the check below covers the restored tab as well as
        // the restored fragment.
        MainScreenFixture.tap(MainScreenFixture.open(controller.get(), MainScreenFixture.NAMED_MAC), 2);

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        DeviceDetailsFragment details = (DeviceDetailsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutDetails);
        assertEquals(View.GONE, activity.findViewById(R.id.listViewDevices).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayoutDetails).getVisibility());
        assertEquals("Tools", MainScreenFixture.tabs(details).getCurrentTabTag());

        // After back, a second recreate must keep the list shown and the details frame hidden, so
        // a closed details screen must not come back.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listViewDevices).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayoutDetails).getVisibility());

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.listViewDevices).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.frameLayoutDetails).getVisibility());
    }

    @Test
    public void savedConnectedNetworkIsKeptAndSpinnerSwitchesTheList() throws Exception {
        MainScreenFixture fixture = new MainScreenFixture("Office", "00:11:22:33:44:02");
        MainActivity activity = MainScreenFixture.start().get();
        // Office is already saved, so no network is added and it stays unmonitored.
        assertEquals(2, fixture.db.getNetworks().size());
        assertFalse(fixture.db.getNetworkByName("Office", "00:11:22:33:44:02").getMonitored().getFlag());

        CustomSpinnerWithClick spinner = (CustomSpinnerWithClick) activity.findViewById(R.id.spinnerNetwork);
        // Selecting position 0 switches to Home, whose list holds the phone and one saved device.
        // Both the stored list position and the current network id then equal homeId.
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(
                Build.MODEL + " " + MainScreenFixture.PHONE_IP + " " + MainScreenFixture.PHONE_MAC,
                "Speaker 127.0.0.7 " + MainScreenFixture.HOME_MAC), rows(activity));
        assertEquals(fixture.homeId, NetXApp.getInstance(activity).getListPosition());
        assertEquals(fixture.homeId, activity.getCurrentNetwork().getNetworkId());

        // Animation is off, so opening the drawer disables the spinner at once and closing it
        // enables the spinner again.
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START, false);
        assertFalse(spinner.isEnabled());
        drawerLayout.closeDrawer(GravityCompat.START, false);
        assertTrue(spinner.isEnabled());
    }

    @Test
    public void everyDrawerRowOpensItsScreenOrRunsItsAction() throws Exception {
        new MainScreenFixture("Office", "00:11:22:33:44:02");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = MainScreenFixture.start().get();

        int[] rows = {R.id.connectionInfoLinearLayout, R.id.wifiScanLinearLayout, R.id.networkToolsLinearLayout,
                R.id.settingsLinearLayout, R.id.importCSVLinearLayout};
        Class<?>[] screens = {NetworkInfoActivity.class, WifiNetworksActivity.class, NetworkTools.class,
                SettingsActivity.class, FileExplorerActivity.class};
        // Each click must start its paired screen; getNextStartedActivity consumes the intent, so
        // every pass checks only the activity started by its own click.
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }

        // Either the success or the failure toast is accepted, so this only checks that export
        // ran.
        activity.findViewById(R.id.exportCSVLinearLayout).performClick();
        assertTrue(Arrays.asList(activity.getString(R.string.exportCSV_success), activity.getString(R.string.exportCSV_failed))
                .contains(ShadowToast.getTextOfLatestToast()));

        // The backup dialog is dismissed so that the restore click can be checked to show a
        // different dialog.
        activity.findViewById(R.id.backupLinearLayout).performClick();
        Dialog backup = ShadowDialog.getLatestDialog();
        assertTrue(backup.isShowing());
        backup.dismiss();
        activity.findViewById(R.id.restoreLinearLayout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() != backup && ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.helpLinearLayout).performClick();
        assertTrue(TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(WebActivity.startUrl.startsWith("https://"));
    }
}
