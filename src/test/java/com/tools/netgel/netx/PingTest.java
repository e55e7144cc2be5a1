/*
 * Runs PingActivity against real hosts and checks what the ping fragment shows as replies arrive
 * and after stopping. The host travels in the "ipv4" extra, and the fragment records it and its
 * address type in static fields. setUp clears those fields and tearDown destroys any activity left
 * running, so one test never sees another's state. The summary check recomputes min, max, average
 * and standard deviation from the row texts and compares them with the summary views.
 */
package com.tools.netgel.netx;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PingTest {

    private ActivityController<PingActivity> controller;

    @Before
    public void setUp() {
        TestSupport.reset();
        PingFragment.targetHost = null;
        PingFragment.ipVersion = null;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // pause, stop and destroy are called in lifecycle order. A test that already tore its
            // activity down sets controller to null to skip this.
            controller.pause().stop().destroy();
        }
    }

    private PingActivity start(String host) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PingActivity.class).putExtra("ipv4", host);
        controller = Robolectric.buildActivity(PingActivity.class, intent).setup();
        return controller.get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static double number(String text) {
        // Row and summary times end in " ms", which is stripped before parsing.
        return Double.parseDouble(text.replace(" ms", ""));
    }

    private static double round(double value) {
        // new BigDecimal(value) keeps the exact binary value, and HALF_UP at two places turns
        // 0.125 into 0.13.
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    @Test
    public void pingsLocalhostOncePerSecondAndSummarisesOnStop() throws Exception {
        PingActivity activity = start("127.0.0.1");
        assertEquals("127.0.0.1", PingFragment.targetHost);
        assertSame(AddressType.IPv4, PingFragment.ipVersion);
        View start = activity.findViewById(R.id.textViewStart);
        View stop = activity.findViewById(R.id.textViewStop);
        assertEquals(View.VISIBLE, stop.getVisibility());
        ListView list = activity.findViewById(R.id.pingListView);
        ListAdapter adapter = list.getAdapter();

        long begin = System.currentTimeMillis();
        // Replies reach the list only through the main thread.
        int shown = adapter.getCount();
        Thread.sleep(1500);
        // The count must not change across the sleep, because nothing runs the main looper while
        // the test thread sleeps.
        assertEquals(shown, adapter.getCount());
        assertTrue(TestSupport.waitFor(() -> adapter.getCount() >= 3, 15000));
        // At one reply per second, three replies span at least two seconds, sent at 0, 1 and 2 s.
        // The 1900 ms bound leaves some slack for timing.
        assertTrue(System.currentTimeMillis() - begin >= 1900);
        stop.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        int rows = adapter.getCount();
        double sum = 0, min = Double.MAX_VALUE, max = 0;
        double[] rtts = new double[rows];
        for (int i = 0; i < rows; i++) {
            View row = adapter.getView(i, null, list);
            assertEquals("127.0.0.1", text(row, R.id.textViewFrom));
            // Sequence numbers start at 1 and rise by one per row.
            assertEquals("ICMP sequence=" + (i + 1), text(row, R.id.textViewSequence));
            assertTrue(text(row, R.id.textViewPingResult).contains("TTL="));
            rtts[i] = number(text(row, R.id.textViewTime));
            sum += rtts[i];
            min = Math.min(min, rtts[i]);
            max = Math.max(max, rtts[i]);
        }
        // The deviation divides by the row count, not by count minus one. For example, times 1 and
        // 3 give average 2, squares 2 and deviation sqrt(2/2) = 1.
        double avg = sum / rows, squares = 0;
        for (double rtt : rtts) {
            squares += (rtt - avg) * (rtt - avg);
        }

        View root = activity.getWindow().getDecorView();
        // After stopping, the list is hidden, the summary takes its place and only the start
        // control is visible.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.GONE, stop.getVisibility());
        assertEquals(String.valueOf(rows), text(root, R.id.textViewPacketsTrasmittedValue));
        assertEquals(String.valueOf(rows), text(root, R.id.textViewPacketsReceivedValue));
        // Every sent packet got a reply, so transmitted equals received and loss is 0%.
        assertEquals("0%", text(root, R.id.textViewPacketsLossValue));
        assertTrue(number(text(root, R.id.textViewTimeValue)) >= 1900);
        // Min and max must match the row values exactly, while average and deviation are compared
        // after rounding to two places.
        assertEquals(min, number(text(root, R.id.textViewMinValue)), 0);
        assertEquals(max, number(text(root, R.id.textViewMaxValue)), 0);
        assertEquals(round(avg), number(text(root, R.id.textViewAvgValue)), 0);
        assertEquals(round(Math.sqrt(squares / rows)), number(text(root, R.id.textViewStdDevValue)), 0);

        start.performClick();
        assertEquals(View.VISIBLE, stop.getVisibility());
        // Starting again clears the earlier rows, so the count drops to 1 and numbering restarts
        // at sequence 1.
        assertTrue(TestSupport.waitFor(() -> adapter.getCount() == 1, 5000));
        assertEquals("ICMP sequence=1", text(adapter.getView(0, null, list), R.id.textViewSequence));
    }

    @Test
    public void optionLikeHostEndsTheRunAndIpv6IsRefused() throws Exception {
        // A host that begins with a dash is expected to end the run with one "could not find host"
        // row.
        PingActivity activity = start("-x");
        View start = activity.findViewById(R.id.textViewStart);
        ListView list = activity.findViewById(R.id.pingListView);
        assertTrue(TestSupport.waitFor(() -> start.getVisibility() == View.VISIBLE, 5000));
        // The condition never holds, so this only pauses 300 ms and ignores the result, giving any
        // late rows time to appear before the count is checked.
        TestSupport.waitFor(() -> false, 300);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("-x", text(row, R.id.textViewFrom));
        assertEquals("Ping request could not find host", text(row, R.id.textViewSequence));
        assertEquals(View.GONE, activity.findViewById(R.id.textViewStop).getVisibility());
        controller.pause().stop().destroy();

        File logFolder = new File(Environment.getExternalStorageDirectory().getPath() + NetXDatabaseHelper.logDir);
        // mkdirs returns false if the folder already exists, so this also proves the log folder
        // was absent before the IPv6 run.
        assertTrue(logFolder.mkdirs());
        activity = start("fe80::1");
        // An IPv6 literal is classed as IPv6, and the fragment then refuses to ping: a message, no
        // controls, no rows and the progress bar invisible.
        assertSame(AddressType.IPv6, PingFragment.ipVersion);
        TestSupport.waitFor(() -> false, 300);
        TextView message = activity.findViewById(R.id.textViewMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.no_ipv6_supported), message.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewStart).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewStop).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.pingListView)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        controller.pause().stop().destroy();
        controller = null;
        for (File log : logFolder.listFiles()) {
            // Every log written during the IPv6 run must be free of ERROR, so the refusal counts
            // as normal. An empty folder passes with no checks.
            assertFalse(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("ERROR"));
        }
    }
}
