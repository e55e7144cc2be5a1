/*
 * Checks the two tool rows of NetworkTools: each reads the host field, trims it and starts its
 * activity with the host in the "ipv4" extra. When the trimmed host is empty, neither row starts
 * anything and a toast asks for a host. Started intents are read back from the shadow activity in
 * the order they were started.
 */
package com.tools.netgel.netx;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkToolsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void rowsOpenPingAndPortScanForTheTypedHost() {
        NetworkTools activity = Robolectric.buildActivity(NetworkTools.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextHost)).setText(" localhost ");

        activity.findViewById(R.id.linearLayoutPing).performClick();
        Intent ping = shadowOf(activity).getNextStartedActivity();
        assertEquals(PingActivity.class.getName(), ping.getComponent().getClassName());
        // The padded " localhost " arrives trimmed.
        assertEquals("localhost", ping.getStringExtra("ipv4"));
        // Only the ping intent is checked for the pageType extra.
        assertEquals(ScreenType.LinearLayout, ping.getSerializableExtra("pageType"));

        activity.findViewById(R.id.linearLayoutPortScan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(PortScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("localhost", scan.getStringExtra("ipv4"));
    }

    @Test
    public void emptyHostShowsMessageAndOpensNothing() {
        NetworkTools activity = Robolectric.buildActivity(NetworkTools.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextHost)).setText("  ");
        activity.findViewById(R.id.linearLayoutPing).performClick();
        activity.findViewById(R.id.linearLayoutPortScan).performClick();
        // Both rows were clicked, yet the activity started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.enter_host), ShadowToast.getTextOfLatestToast());
    }
}
