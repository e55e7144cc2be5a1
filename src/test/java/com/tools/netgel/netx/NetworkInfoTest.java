/*
 * Checks what NetworkInfoActivity shows for a connected Wi-Fi and for no connection, using
 * Robolectric shadows instead of real network services. Each test first installs an active
 * NetworkInfo on the shadow ConnectivityManager, and for Wi-Fi also a WifiInfo and a DhcpInfo on
 * the shadow WifiManager. Only then does it build the activity, because the activity reads these
 * values during setup. The connected case compares every text view with its format string filled
 * with the expected value.
 */
package com.tools.netgel.netx;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfoTest {

    /**
     * Kept from setUp so each test can set the active network before the activity is built.
     */
    private ConnectivityManager connectivityManager;

    @Before
    public void setUp() {
        TestSupport.reset();
        connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static String text(NetworkInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * An address with its first octet in the lowest byte, as DhcpInfo holds it.
     */
    private static int address(int a, int b, int c, int d) {
        // Packs the octets little-end first. For example, address(192, 0, 2, 77) = 192 + 2·65536 +
        // 77·16777216 = 1291976896. When d is 128 or more the int turns negative, but only the bit
        // pattern matters.
        return a | (b << 8) | (c << 16) | (d << 24);
    }

    @Test
    public void showsTheWifiConnection() throws Exception {
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the private type-name field directly so getTypeName returns WIFI, the value the
        // type line is expected to show.
        ReflectionHelpers.setField(networkInfo, "mTypeName", "WIFI");
        shadowOf(connectivityManager).setActiveNetworkInfo(networkInfo);
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("TestNet");
        shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01");
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, 0, 2, 77}));
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = address(192, 0, 2, 77);
        dhcpInfo.gateway = address(192, 0, 2, 1);
        dhcpInfo.netmask = address(255, 255, 255, 0);
        dhcpInfo.dns1 = address(192, 0, 2, 53);
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);

        NetworkInfoActivity activity = Robolectric.buildActivity(NetworkInfoActivity.class).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.textViewNoConnection).getVisibility());
        assertEquals(activity.getString(R.string.info_type, "WIFI"), text(activity, R.id.textViewType));
        // The expected SSID is read back from WifiInfo, so the check holds however the shadow
        // formats the stored name.
        assertEquals(activity.getString(R.string.info_ssid, wifiInfo.getSSID()), text(activity, R.id.textViewSsid));
        assertEquals(activity.getString(R.string.info_bssid, "02:00:00:00:00:01"), text(activity, R.id.textViewBssid));
        // The ipAddress int turns back into dotted form with the lowest byte as the first octet,
        // giving 192.0.2.77.
        assertEquals(activity.getString(R.string.info_ip, "192.0.2.77"), text(activity, R.id.textViewIp));
        assertEquals(activity.getString(R.string.info_gateway, "192.0.2.1"), text(activity, R.id.textViewGateway));
        assertEquals(activity.getString(R.string.info_netmask, "255.255.255.0"), text(activity, R.id.textViewNetmask));
        assertEquals(activity.getString(R.string.info_dns, "192.0.2.53"), text(activity, R.id.textViewDns));
        assertEquals(activity.getString(R.string.info_range, "192.0.2.1 - 192.0.2.254"), text(activity, R.id.textViewRange));
    }

    @Test
    public void saysSoWithoutConnection() {
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        NetworkInfoActivity activity = Robolectric.buildActivity(NetworkInfoActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoConnection).getVisibility());
        assertEquals(activity.getString(R.string.no_connection), text(activity, R.id.textViewNoConnection));
        // Without a connection the message is shown and the whole info block is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutInfo).getVisibility());

        // A null active network is the second no-connection case, and it needs a newly built
        // activity because values are read at setup.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(NetworkInfoActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoConnection).getVisibility());
    }
}
