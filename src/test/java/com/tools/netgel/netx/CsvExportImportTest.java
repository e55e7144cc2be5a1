/*
 * Round-trips saved networks and devices through CSV export and import, driven from the main
 * screen under Robolectric, and checks that foreign or malformed CSV files are refused. Each test
 * seeds the NetXDatabaseHelper instance and takes a text snapshot of its contents with describe().
 * It then acts on the UI and compares a fresh snapshot with the first one. The round trip clicks
 * export, alters the database, walks FileExplorerActivity to the exported file, and feeds the
 * explorer's result intent back to MainActivity. rows() and choose() read and click the explorer's
 * ListView entries by their shown names.
 */
package com.tools.netgel.netx;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CsvExportImportTest {

    /**
     * Obtained in setUp; describe() reads it, and the tests write to it both through helper
     * methods and with raw table deletes.
     */
    private NetXDatabaseHelper db;

    @Before
    public void setUp() {
        TestSupport.reset();
        Application application = RuntimeEnvironment.getApplication();
        // Granted in setUp, so in both tests the outcome depends on the file contents and not on a
        // missing storage permission.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        db = NetXDatabaseHelper.getInstance(application);
    }

    /**
     * Builds a device with type id 4 and a single address, plus a fixed SSH user, port and
     * options, so the round trip also covers those columns; title and notes come from the caller
     * and may be null or hold commas and quotes.
     */
    private static NetworkSettings device(int networkId, String ip, String mac, String title, String notes) {
        NetworkSettings device = new NetworkSettings(4, new ArrayList<>(Arrays.asList(ip)), mac, networkId);
        device.setTitle(title);
        device.setNotes(notes);
        device.setSshUser("admin");
        device.setPort(2222);
        device.setOptions(new BooleanPair(true, false));
        return device;
    }

    /**
     * Inflates each adapter row fresh (getView with no recycled view) and reads its file label in
     * adapter order, so the whole listing, including "..", can be compared with one expected list.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.fileTextView)).getText().toString());
        }
        return names;
    }

    /**
     * The name must be present in the listing, because indexOf returns -1 for a missing name and
     * that position is passed straight to getView.
     */
    private static void choose(ListView list, String name) {
        int position = rows(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Writes one line per network (name, MAC, monitored flag) followed by one indented line per
     * device (first address, MAC, type, title, notes, SSH user, port, first option), all joined
     * with '|'. Two snapshots match only if every one of these fields and the returned order
     * match. A null title or note is appended as the text "null", so a null that came back as an
     * empty string would show up as a difference.
     */
    private String describe() {
        StringBuilder text = new StringBuilder();
        for (NetworkDevice network : db.getNetworks()) {
            text.append(network.getName()).append('|').append(network.getMac()).append('|')
                    .append(network.getMonitored().getFlag()).append('\n');
            for (NetworkSettings device : db.getFilteredNetworkDevices(network.getNetworkId()).getDevices()) {
                text.append("  ").append(device.getAddresses().get(0)).append('|').append(device.getMac()).append('|')
                        .append(device.getTypeId()).append('|').append(device.getTitle()).append('|')
                        .append(device.getNotes()).append('|').append(device.getSshUser()).append('|')
                        .append(device.getPort()).append('|').append(device.getOptions().getFirst()).append('\n');
            }
        }
        return text.toString();
    }

    @Test
    public void exportedNetworksComeBackThroughTheFileExplorerImport() throws Exception {
        // The network name here and the printer's notes below hold a comma and double quotes, so
        // the final snapshot matches only if export quotes them and import restores the exact
        // text.
        int home = db.addNetwork("Home, \"5G\"", "AA:BB:CC:00:00:01", true);
        int office = db.addNetwork("Office", "AA:BB:CC:00:00:02", false);
        // Across the three devices, titles are empty, set and null, and notes are quoted text,
        // null and plain, so each case must survive the file unchanged.
        db.addNetworkDevice(home, device(home, "192.168.1.10", "00:11:22:33:44:55", "", "Printer, \"hall\""));
        db.addNetworkDevice(home, device(home, "192.168.1.11", "00:11:22:33:44:66", "nas", null));
        db.addNetworkDevice(office, device(office, "10.0.0.5", "00:11:22:33:44:77", null, "desk"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String before = describe();
        main.findViewById(R.id.exportCSVLinearLayout).performClick();
        assertEquals(main.getString(R.string.exportCSV_success), ShadowToast.getTextOfLatestToast());
        // The export goes into exportDir under external storage, and the test expects exactly one
        // file there.
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + NetXDatabaseHelper.exportDir);
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // Six lines fits one leading line plus one per network (2) and one per device (3), so no
        // comma or quote inside a value may split a record across lines.
        assertEquals(6, Files.readAllLines(files[0].toPath()).size());

        // After the export, the data is changed: one device's notes are edited, and the office
        // network and its devices are deleted with raw SQL. Matching `before` after import
        // therefore shows the file's contents were brought back.
        NetworkSettings printer = db.getFilteredNetworkDevices(home).getByMac("00:11:22:33:44:55");
        printer.setNotes("changed");
        db.saveNetworkDevice(printer);
        db.getWritableDatabase().delete("devices", "network_id = ?", new String[]{String.valueOf(office)});
        db.getWritableDatabase().delete("networks", "id = ?", new String[]{String.valueOf(office)});
        // A plain text file and a subfolder are placed beside the export; the listing below holds
        // the folder but not notes.txt, so the explorer shows directories and filters the files.
        new File(folder, "notes.txt").createNewFile();
        new File(folder, "old").mkdir();

        main.findViewById(R.id.importCSVLinearLayout).performClick();
        // Import opens the explorer for a result, and this same intent later builds the explorer
        // and delivers the result back.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FileExplorerActivity.class.getName(), pick.getComponent().getClassName());
        Activity explorer = Robolectric.buildActivity(FileExplorerActivity.class, pick).setup().get();
        ListView list = explorer.findViewById(R.id.listView);
        // Descends from the storage root through the NetX and Export folders, which is where the
        // exported file was found above.
        choose(list, "NetX");
        choose(list, "Export");
        assertEquals(Arrays.asList("..", "old", files[0].getName()), rows(list));
        choose(list, files[0].getName());
        ShadowActivity picked = shadowOf(explorer);
        assertEquals(Activity.RESULT_OK, picked.getResultCode());

        // Hands the explorer's result intent to MainActivity as if the system had returned it.
        // Success shows the toast, starts SplashActivity and restores the pre-export snapshot.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picked.getResultIntent());
        assertEquals(main.getString(R.string.importCSV_success), ShadowToast.getTextOfLatestToast());
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(before, describe());
    }

    @Test
    public void aFileThatIsNotItsCsvIsRefusedAndLeavesTheDatabaseAlone() throws Exception {
        db.addNetwork("Home", "AA:BB:CC:00:00:01", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String before = describe();
        File folder = Environment.getExternalStorageDirectory();
        String[][] files = {{"other.csv", "ssid,bssid\nCafe,AA:BB:CC:00:00:09\n"},
                {"broken.csv", "NetX networks\nnetwork,7,\"Cafe\",\"AA:BB:CC:00:00:09\",0\ndevice,7,\"10.0.0.1\"\n"}};
        for (String[] file : files) {
            try (FileWriter writer = new FileWriter(new File(folder, file[0]))) {
                writer.write(file[1]);
            }
            // Skips the explorer by building the result intent directly with path and fileName
            // extras and passing request code 1 to onActivityResult.
            Intent result = new Intent().putExtra("path", folder.getPath()).putExtra("fileName", file[0]);
            main.onActivityResult(1, Activity.RESULT_OK, result);
            assertEquals(main.getString(R.string.importCSV_failed), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals(before, describe());
        }
    }
}
