package com.tools.netgel.netx;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PortScanTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOnlyTheListeningPortsOfThePortList() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick two free ports on loopback. try-with-resources keeps both
        // listening for the whole scan and closes them afterwards.
        try (ServerSocket a = new ServerSocket(0, 50, loopback); ServerSocket b = new ServerSocket(0, 50, loopback)) {
            int low = Math.min(a.getLocalPort(), b.getLocalPort());
            int high = Math.max(a.getLocalPort(), b.getLocalPort());
            NetXDatabaseHelper databaseHelper = NetXDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
            // The higher port is saved first, so the expected order low then high shows the rows
            // follow port number rather than insertion order.
            databaseHelper.addPort(new HostEntry(high, "High", "Second listener"));
            databaseHelper.addPort(new HostEntry(low, "Low", "First listener"));

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortScanActivity.class).putExtra("ipv4", "127.0.0.1");
            PortScanActivity activity = Robolectric.buildActivity(PortScanActivity.class, intent).setup().get();
            TextView progress = activity.findViewById(R.id.textViewProgress);
            String done = activity.getString(R.string.open_ports_count, 2);
            // The scan runs in the background, so the test polls for up to 30 s until the progress
            // text equals the finished count of 2.
            assertTrue(TestSupport.waitFor(() -> done.equals(progress.getText().toString()), 30000));

            ListView list = activity.findViewById(R.id.listView);
            ListAdapter adapter = list.getAdapter();
            // Exactly two rows are expected, so only the two listeners among the saved ports
            // appear.
            assertEquals(2, adapter.getCount());
            View first = adapter.getView(0, null, list);
            assertEquals(String.valueOf(low), text(first, R.id.textViewPortNumber));
            assertEquals("Low", text(first, R.id.textViewPortName));
            assertEquals("First listener", text(first, R.id.textViewPortDescription));
            assertEquals(String.valueOf(high), text(adapter.getView(1, null, list), R.id.textViewPortNumber));
        }
    }
}
