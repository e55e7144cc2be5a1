/*
 * Shows the active connection as a ConnectionInfo: its type and, on Wi-Fi, the SSID, BSSID, IP
 * address, gateway, netmask, DNS and the address range from findNetworkRange. Values Android does
 * not give for the connection show as "-". Without an active connection only the "no connection"
 * text is shown.
 */
package com.tools.netgel.netx;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class NetworkInfoActivity extends BaseFragmentActivity {

    /**
     * NetworkInfoActivity::onCreate
     *
     * Themes the screen, reads the active connection and shows it.
     *
     * @param savedInstanceState    Saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemedContentView(R.layout.activity_network_info);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isConnected()) {
            TextView noConnectionView = (TextView) findViewById(R.id.textViewNoConnection);
            noConnectionView.setTextColor(themeColors.textColorMuted);
            noConnectionView.setVisibility(View.VISIBLE);
            findViewById(R.id.linearLayoutInfo).setVisibility(View.GONE);
            return;
        }

        ConnectionInfo connectionInfo;
        DhcpInfo dhcpInfo = null;
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            dhcpInfo = wifiManager.getDhcpInfo();
            // getDhcpInfo can be null while the address is not assigned yet.
            PacketData range = dhcpInfo != null ? netXApp.findNetworkRange(dhcpInfo.ipAddress) : null;
            connectionInfo = new ConnectionInfo(networkInfo, wifiManager.getConnectionInfo(), range);
        } else {
            connectionInfo = new ConnectionInfo(networkInfo, networkInfo.getTypeName(), null);
        }

        String ssid = "-", bssid = "-", ip = "-", gateway = "-", netmask = "-", dns = "-", range = "-";
        WifiInfo wifiInfo = connectionInfo.getWifiInfo();
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            bssid = wifiInfo.getBSSID();
            ip = formatIp(wifiInfo.getIpAddress());
        }
        if (dhcpInfo != null) {
            gateway = formatIp(dhcpInfo.gateway);
            netmask = formatIp(dhcpInfo.netmask);
            dns = formatIp(dhcpInfo.dns1);
        }
        PacketData details = connectionInfo.getDetails();
        if (details != null) {
            range = formatIp(details.getHeader()) + " - " + formatIp(details.getMac());
        }

        showValue(R.id.textViewType, R.string.info_type, connectionInfo.getNetworkInfo().getTypeName());
        showValue(R.id.textViewSsid, R.string.info_ssid, ssid);
        showValue(R.id.textViewBssid, R.string.info_bssid, bssid);
        showValue(R.id.textViewIp, R.string.info_ip, ip);
        showValue(R.id.textViewGateway, R.string.info_gateway, gateway);
        showValue(R.id.textViewNetmask, R.string.info_netmask, netmask);
        showValue(R.id.textViewDns, R.string.info_dns, dns);
        showValue(R.id.textViewRange, R.string.info_range, range);
    }

    /**
     * Writes the value into the text view through a "Label: %1$s" string.
     */
    private void showValue(int viewId, int stringId, String value) {
        TextView textView = (TextView) findViewById(viewId);
        textView.setTextColor(themeColors.textColorMuted);
        textView.setText(getString(stringId, value));
    }

    /**
     * An address as Android stores it in an int, first octet in the lowest byte: 0x0A01A8C0 gives
     * 192.168.1.10.
     */
    private static String formatIp(int address) {
        return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >> 24) & 0xff);
    }

    /**
     * Four address bytes, read as unsigned, in dotted form.
     */
    private static String formatIp(byte[] address) {
        return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
    }
}
