/*
 * Drives PortSettingsActivity and compares what it lists with the ports the database helper
 * returns. Rows are found by port number in the adapter, and a row is selected by a long click
 * followed by a click. The add dialog is filled and saved through addPort. One test covers
 * deleting a selection and adding ports, including rejected numbers. The other edits a port
 * through its dialog, then resets everything from the menu and checks that the defaults return.
 */
package com.tools.netgel.netx;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PortSettingsTest {

    private ActivityController<PortSettingsActivity> controller;
    private PortSettingsActivity activity;
    private ListView list;
    private NetXDatabaseHelper db;

    @Before
    public void setUp() {
        TestSupport.reset();
        // selectionMode is static, so it is cleared before building the activity; otherwise a
        // selection left by an earlier test would carry over.
        PortSettingsActivity.selectionMode = false;
        controller = Robolectric.buildActivity(PortSettingsActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.portSettingListView);
        db = NetXDatabaseHelper.getInstance(activity);
    }

    /**
     * Port numbers in adapter order, used to compare the list with the key order of the stored
     * ports.
     */
    private List<Integer> shown() {
        List<Integer> ports = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ports.add(((HostEntry) list.getAdapter().getItem(i)).getNumber());
        }
        return ports;
    }

    private View row(int port) {
        // Each call builds a fresh row, so selection state must live outside the row view. A port
        // that is not shown gives index -1 and no valid row.
        int position = shown().indexOf(port);
        return list.getAdapter().getView(position, null, list).findViewById(R.id.linearLayout);
    }

    private Dialog addPort(String number, String name, String description) {
        activity.findViewById(R.id.addPortImageView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextPortNumberValueDialog)).setText(number);
        ((EditText) dialog.findViewById(R.id.editTextPortNameValueDialog)).setText(name);
        ((EditText) dialog.findViewById(R.id.editTextPortDescriptionValueDialog)).setText(description);
        dialog.findViewById(R.id.imageViewSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is returned so a caller can check whether it closed; it stays open when the
        // input is rejected.
        return dialog;
    }

    @Test
    public void selectedPortsAreDeletedAndAddedPortsAreChecked() {
        Map<Integer, HostEntry> defaults = NetXApp.getInstance(activity).parsePortDefinitions();
        // At start the list holds the parsed defaults in the same key order as the database.
        assertEquals(new ArrayList<>(defaults.keySet()), shown());
        assertEquals(new ArrayList<>(db.getPorts().keySet()), shown());

        for (int port : new int[]{21, 443, 8443}) {
            View row = row(port);
            row.performLongClick();
            // A long click starts selection and the click selects the row, so 21, 443 and 8443 are
            // all selected after the loop.
            row.performClick();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deletePortImageView).getVisibility());
        // Clicking 443 again deselects it, leaving only 21 and 8443 for the delete.
        row(443).performClick();
        activity.findViewById(R.id.deletePortImageView).performClick();
        Map<Integer, HostEntry> ports = db.getPorts();
        assertFalse(ports.containsKey(21) || ports.containsKey(8443));
        assertTrue(ports.containsKey(443));
        assertEquals(defaults.size() - 2, ports.size());
        assertEquals(new ArrayList<>(ports.keySet()), shown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addPortImageView).getVisibility());
        // After deleting, the delete icon is hidden and the add icon shown again, so selection
        // mode has ended.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.deletePortImageView).getVisibility());

        // A name with a comma and quotes is stored and returned unchanged.
        Dialog added = addPort("8080", "Proxy, \"alt\"", "HTTP alternate");
        assertFalse(added.isShowing());
        assertEquals("Proxy, \"alt\"", db.getPorts().get(8080).getName());
        assertEquals(new ArrayList<>(db.getPorts().keySet()), shown());

        // 70000 is above the highest port, 65535, so it is refused, the dialog stays open and
        // nothing is saved.
        Dialog tooBig = addPort("70000", "Big", "");
        assertEquals("Port number is not valid.", ShadowToast.getTextOfLatestToast());
        assertTrue(tooBig.isShowing());
        // 80 already exists, so the duplicate is refused and its saved name HTTP is kept.
        Dialog duplicate = addPort("80", "Web", "");
        assertEquals("Port number is already present.", ShadowToast.getTextOfLatestToast());
        assertTrue(duplicate.isShowing());
        assertFalse(db.getPorts().containsKey(70000));
        assertEquals("HTTP", db.getPorts().get(80).getName());
        // Two defaults were deleted and only 8080 was added, so one fewer than the defaults is
        // shown.
        assertEquals(defaults.size() - 1, shown().size());
    }

    @Test
    public void editedPortIsShownAndResetRestoresTheDefaults() throws Exception {
        Map<Integer, HostEntry> defaults = NetXApp.getInstance(activity).parsePortDefinitions();
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt needs the laid-out list, which is why the looper was idled first; the first
        // row is port 20.
        list.getChildAt(0).findViewById(R.id.linearLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.editTextPortNumberValueDialog);
        assertEquals("20", number.getText().toString());
        // The number field is disabled when editing, so only the name and description can change.
        assertFalse(number.isEnabled());
        ((EditText) dialog.findViewById(R.id.editTextPortNameValueDialog)).setText("FTP-DATA");
        ((EditText) dialog.findViewById(R.id.editTextPortDescriptionValueDialog)).setText("Passive data");
        dialog.findViewById(R.id.imageViewSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("FTP-DATA", db.getPorts().get(20).getName());
        assertEquals("Passive data", db.getPorts().get(20).getDescription());
        // The laid-out first row shows the new text without rebuilding the activity.
        assertEquals("FTP-DATA", ((TextView) list.getChildAt(0).findViewById(R.id.textViewPortName)).getText().toString());
        assertEquals("Passive data", ((TextView) list.getChildAt(0).findViewById(R.id.textViewPortDescription)).getText().toString());

        View row = row(22);
        row.performLongClick();
        row.performClick();
        activity.findViewById(R.id.deletePortImageView).performClick();
        addPort("9000", "Test", "");
        assertEquals(new ArrayList<>(db.getPorts().keySet()), shown());

        // The menu button is taken as the second child of the add icon's grandparent, so this
        // depends on that layout.
        View menu = ((ViewGroup) activity.findViewById(R.id.addPortImageView).getParent().getParent()).getChildAt(1);
        menu.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.resetToDefaultsLinearLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reset is waited on rather than checked at once, until the list is visible again and
        // shows exactly the default ports.
        assertTrue(TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE
                && shown().equals(new ArrayList<>(defaults.keySet())), 10000));
        Map<Integer, HostEntry> ports = db.getPorts();
        assertEquals(defaults.keySet(), ports.keySet());
        assertEquals("FTP", ports.get(20).getName());
        // Port 22, deleted earlier, is back with its default description, and port 20 has its
        // default name again.
        assertEquals(defaults.get(22).getDescription(), ports.get(22).getDescription());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewLoad).getVisibility());

        controller.pause().stop().destroy();
        // sendBroadcast returns false when no receiver matches, so after destroy the activity no
        // longer listens for its refresh action.
        assertFalse(LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(activity.refreshAction)));
    }
}
