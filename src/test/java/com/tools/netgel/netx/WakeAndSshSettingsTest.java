/*
 * Robolectric tests of the Wake-on-LAN and SSH dialogs reached from a device's details. A dialog
 * is opened by clicking its row, its fields are typed, and the save image is clicked. Results are
 * checked in three places: the four status icons, the NetworkSettings read back from the fixture's
 * database, and the values shown when a dialog is reopened, including after the activity is
 * destroyed and started again. The second test checks that an invalid port keeps the dialog open,
 * restores the old value and stores nothing.
 */
package com.tools.netgel.netx;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs RealTabHost and its spec class in place of Robolectric's TabHost shadows, so TabHost's
 * own code runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class WakeAndSshSettingsTest {

    // Field ids in the order their values are compared. The internet address id also appears in
    // SSH_FIELDS at index 4, so both dialogs show one shared value.
    private static final int[] WOL_FIELDS = {R.id.editTextLocalIPAddressValueDialog, R.id.editTextLocalWOLPortValueDialog,
            R.id.editTextInternetIPAddressValueDialog, R.id.editTextInternetWOLPortValueDialog};
    private static final int[] SSH_FIELDS = {R.id.editTextUsernameValueDialog, R.id.editTextPasswordValueDialog,
            R.id.editTextLocalIPAddressValueDialog, R.id.editTextLocalSSHPortValueDialog, R.id.editTextInternetIPAddressValueDialog,
            R.id.editTextInternetSSHPortValueDialog};

    private MainScreenFixture fixture;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        fixture = new MainScreenFixture("Office", "00:11:22:33:44:02");
    }

    // Opens the details of PRESENT_MAC and taps entry 1. The returned view is where the rows and
    // icons below are looked up.
    private static View settingsOf(MainActivity activity) {
        DeviceDetailsFragment details = MainScreenFixture.open(activity, MainScreenFixture.PRESENT_MAC);
        return MainScreenFixture.tap(details, 1).getView();
    }

    // The dialog is taken as the latest one shown after the row click.
    private static Dialog openDialog(View settings, int row) {
        settings.findViewById(row).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static List<String> fields(Dialog dialog, int[] ids) {
        List<String> values = new ArrayList<>();
        for (int id : ids) {
            values.add(((EditText) dialog.findViewById(id)).getText().toString());
        }
        return values;
    }

    // Reads the drawable resource each icon was created from, in the order local WOL, internet
    // WOL, local SSH, internet SSH. Each icon must be either the theme's configured icon or
    // close_dark, and true marks a configured one. Before any save, the first test expects true,
    // false, false, false.
    private static List<Boolean> configuredIcons(View settings, ThemeColors theme) {
        List<Boolean> configured = new ArrayList<>();
        for (int id : new int[]{R.id.imageViewLocalWOL, R.id.imageViewInternetWOL, R.id.imageViewLocalSSH, R.id.imageViewInternetSSH}) {
            int resId = shadowOf(((ImageView) settings.findViewById(id)).getDrawable()).getCreatedFromResId();
            assertTrue(resId == theme.configuredIconResource || resId == R.drawable.close_dark);
            configured.add(resId == theme.configuredIconResource);
        }
        return configured;
    }

    @Test
    public void dialogsSaveShowAgainAfterRestartAndSetTheIcons() throws Exception {
        ActivityController<MainActivity> controller = MainScreenFixture.start();
        ThemeColors theme = NetXApp.getInstance(controller.get()).getThemeColors();
        View settings = settingsOf(controller.get());
        assertEquals(Arrays.asList(true, false, false, false), configuredIcons(settings, theme));

        // Saving the WOL dialog also turns on the internet WOL icon; local WOL was already
        // configured.
        Dialog wol = openDialog(settings, R.id.linearLayoutWakeOnLAN);
        type(wol, R.id.editTextLocalIPAddressValueDialog, "127.0.0.255");
        type(wol, R.id.editTextLocalWOLPortValueDialog, "9");
        type(wol, R.id.editTextInternetIPAddressValueDialog, "wol.example");
        type(wol, R.id.editTextInternetWOLPortValueDialog, "7");
        wol.findViewById(R.id.imageViewSave).performClick();
        assertFalse(wol.isShowing());
        assertEquals(Arrays.asList(true, true, false, false), configuredIcons(settings, theme));

        // The SSH dialog already shows the internet address typed in the WOL dialog, so it is not
        // typed again here.
        Dialog ssh = openDialog(settings, R.id.linearLayoutSSH);
        assertEquals("wol.example", fields(ssh, SSH_FIELDS).get(4));
        type(ssh, R.id.editTextUsernameValueDialog, "admin");
        type(ssh, R.id.editTextPasswordValueDialog, "secret");
        type(ssh, R.id.editTextLocalIPAddressValueDialog, "127.0.0.1");
        type(ssh, R.id.editTextLocalSSHPortValueDialog, "2222");
        type(ssh, R.id.editTextInternetSSHPortValueDialog, "2200");
        ssh.findViewById(R.id.imageViewSave).performClick();
        assertFalse(ssh.isShowing());
        assertEquals(Arrays.asList(true, true, true, true), configuredIcons(settings, theme));

        // The stored record must hold all nine typed values, and the office must still list 3
        // devices after both saves.
        NetworkSettings saved = fixture.db.getFilteredNetworkDevices(fixture.officeId).getByMac(MainScreenFixture.PRESENT_MAC);
        assertEquals(Arrays.asList("admin", "secret", "127.0.0.1", "2222", "wol.example", "2200", "127.0.0.255", "9", "7"),
                Arrays.asList(saved.getSshUser(), saved.getSshPassword(), saved.getFirstAddress(), String.valueOf(saved.getPort()),
                        saved.getInternetAddress(), String.valueOf(saved.getAltPort()), saved.getBroadcast(),
                        String.valueOf(saved.getLocalWolPort()), String.valueOf(saved.getInternetWolPort())));
        assertEquals(3, fixture.db.getFilteredNetworkDevices(fixture.officeId).getDevices().size());

        List<String> wolShown = Arrays.asList("127.0.0.255", "9", "wol.example", "7");
        List<String> sshShown = Arrays.asList("admin", "secret", "127.0.0.1", "2222", "wol.example", "2200");
        assertEquals(wolShown, fields(openDialog(settings, R.id.linearLayoutWakeOnLAN), WOL_FIELDS));
        assertEquals(sshShown, fields(openDialog(settings, R.id.linearLayoutSSH), SSH_FIELDS));

        // The activity is torn down and the singletons are dropped. The restarted screen must
        // therefore read everything from storage and show the same icons and dialog values.
        controller.pause().stop().destroy();
        TestSupport.reset();
        MainActivity restarted = MainScreenFixture.start().get();
        settings = settingsOf(restarted);
        assertEquals(Arrays.asList(true, true, true, true), configuredIcons(settings, theme));
        assertEquals(wolShown, fields(openDialog(settings, R.id.linearLayoutWakeOnLAN), WOL_FIELDS));
        assertEquals(sshShown, fields(openDialog(settings, R.id.linearLayoutSSH), SSH_FIELDS));
    }

    // An SSH local port of 9x gives a toast, the field goes back to 22 and the dialog stays open.
    // An internet WOL port of 9x gives a different toast and the field goes back to 9.
    @Test
    public void invalidPortShowsToastRestoresOldValueAndSavesNothing() throws Exception {
        MainActivity activity = MainScreenFixture.start().get();
        ThemeColors theme = NetXApp.getInstance(activity).getThemeColors();
        View settings = settingsOf(activity);

        Dialog ssh = openDialog(settings, R.id.linearLayoutSSH);
        type(ssh, R.id.editTextUsernameValueDialog, "admin");
        type(ssh, R.id.editTextPasswordValueDialog, "secret");
        type(ssh, R.id.editTextLocalSSHPortValueDialog, "9x");
        ssh.findViewById(R.id.imageViewSave).performClick();
        assertEquals("Local port number is not valid.", ShadowToast.getTextOfLatestToast());
        assertEquals("22", fields(ssh, SSH_FIELDS).get(3));
        assertTrue(ssh.isShowing());
        ssh.dismiss();

        Dialog wol = openDialog(settings, R.id.linearLayoutWakeOnLAN);
        type(wol, R.id.editTextLocalWOLPortValueDialog, "5");
        type(wol, R.id.editTextInternetIPAddressValueDialog, "wol.example");
        type(wol, R.id.editTextInternetWOLPortValueDialog, "9x");
        wol.findViewById(R.id.imageViewSave).performClick();
        assertEquals("Remote port number is not valid.", ShadowToast.getTextOfLatestToast());
        assertEquals("9", fields(wol, WOL_FIELDS).get(3));
        assertTrue(wol.isShowing());

        // Nothing from either dialog was stored: there is no SSH user and no internet address, the
        // local WOL port is still 9 although 5 was typed, and the icons are unchanged.
        NetworkSettings saved = fixture.db.getFilteredNetworkDevices(fixture.officeId).getByMac(MainScreenFixture.PRESENT_MAC);
        assertNull(saved.getSshUser());
        assertNull(saved.getInternetAddress());
        assertEquals(9, saved.getLocalWolPort());
        assertEquals(Arrays.asList(true, false, false, false), configuredIcons(settings, theme));
    }
}
