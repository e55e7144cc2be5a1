/*
 * The single application object. getInstance builds it on first use from the settings stored by
 * NetXDatabaseHelper: theme, style, language, hide MAC and hide log, and the last scanned
 * network. It also holds the notification names, the device types, the vendor table
 * shipped as a raw resource, and the address helpers that DeviceRegistry and
 * NetworkMonitorService use.
 */
package com.tools.netgel.netx;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class NetXApp {

    /**
     * Reset to null by SplashActivity so that the next getInstance reloads the stored settings.
     */
    static NetXApp instance = null;

    /**
     * 1 while "hide log" is set; FileLogger writes only while it is 0.
     */
    static int hideLog = 0;

    static Locale locale = Locale.getDefault();

    // Notification channels and ids
    static final String serviceIdText = "netx_service";
    static final String serviceName = "NetX service";
    static final String notificationIdText = "netx_notification";
    static final String notificationChannelName = "NetX notifications";
    static final int idService = 1;
    static final int notificationId = 2;

    private Context context;
    private ThemeColors themeColors;
    private String languageTag;
    private int accentIndex;
    private int themeStyle;
    private int hideMACAddress;
    private int listPosition;
    private boolean tetheringEnabled = false;
    private Map<Integer, HostEntry> defaultPorts;
    private List<DeviceType> deviceTypes;
    private Map<String, String> vendors;

    private NetXApp(Context context) {
        this.context = context;
        NetXDatabaseHelper databaseHelper = NetXDatabaseHelper.getInstance(context);
        accentIndex = databaseHelper.getTheme();
        themeStyle = databaseHelper.getStyle();
        languageTag = databaseHelper.getLanguage();
        hideMACAddress = databaseHelper.getHideMACAddress();
        hideLog = databaseHelper.getHideLog();
        listPosition = databaseHelper.getLastScanNetworkId();
        locale = Locale.forLanguageTag(languageTag);
        themeColors = new ThemeColors(context.getResources(), accentIndex, themeStyle);
        deviceTypes = new ArrayList<>();
        String[] typeNames = context.getResources().getStringArray(R.array.device_types);
        for (int i = 0; i < typeNames.length; i++) {
            deviceTypes.add(new DeviceType(i, typeNames[i]));
        }
    }

    /**
     * NetXApp::getInstance
     *
     * Returns the single instance, building it from the stored settings on first use.
     *
     * @param context   Any context of the app
     * @return          The app instance
     */
    static synchronized NetXApp getInstance(Context context) {
        if (instance == null) {
            instance = new NetXApp(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Dotted IPv4 address to its unsigned value, 192.168.1.10 gives 3232235786.
     */
    static long ipToLong(String ip) {
        long result = 0;
        for (String octet : ip.split("\\.")) {
            result = (result << 8) + Integer.parseInt(octet.trim());
        }
        return result;
    }

    /**
     * Key for a device that shares its address with others: the address shifted past the 32-bit
     * keys of ipToLong, plus the device's position at that address.
     */
    static long buildSortKey(String ip, int position) {
        return (ipToLong(ip) << 8) + position;
    }

    ThemeColors getThemeColors() {
        return themeColors;
    }

    String getLanguageTag() {
        return languageTag;
    }

    Integer getAccentIndex() {
        return accentIndex;
    }

    Integer getThemeStyle() {
        return themeStyle;
    }

    /**
     * 1 when MAC addresses are hidden.
     */
    int getHideMACAddress() {
        return hideMACAddress;
    }

    void setHideMACAddress(int hideMACAddress) {
        this.hideMACAddress = hideMACAddress;
    }

    int getHideLog() {
        return hideLog;
    }

    void setHideLog(int mode) {
        hideLog = mode;
    }

    /**
     * The port list, read from the database on first use.
     */
    Map<Integer, HostEntry> getDefaultPorts() {
        if (defaultPorts == null) {
            defaultPorts = NetXDatabaseHelper.getInstance(context).getPorts();
        }
        return defaultPorts;
    }

    void setDefaultPorts(Map<Integer, HostEntry> defaultPorts) {
        this.defaultPorts = defaultPorts;
    }

    /**
     * NetXApp::parsePortDefinitions
     *
     * Reads the default port list shipped as raw resource ports.csv, one "port;name;description"
     * line each, keyed and ordered by port number.
     *
     * @return  The default ports
     */
    Map<Integer, HostEntry> parsePortDefinitions() {
        return parsePortDefinitions(context);
    }

    static Map<Integer, HostEntry> parsePortDefinitions(Context context) {
        Map<Integer, HostEntry> ports = new TreeMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.ports), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(";", 3);
                if (fields.length == 3) {
                    HostEntry hostEntry = new HostEntry(Integer.parseInt(fields[0].trim()), fields[1], fields[2]);
                    hostEntry.order = hostEntry.getNumber();
                    ports.put(hostEntry.order, hostEntry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.log("NetXApp.parsePortDefinitions", e.getMessage());
        }
        return ports;
    }

    List<DeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    /**
     * NetXApp::getVendor
     *
     * Looks up the maker of a MAC address by its first three bytes in the raw resource vendors.txt.
     *
     * @param mac   MAC address, with or without separators
     * @return      The vendor, or "Unknown" when the prefix is not listed
     */
    String getVendor(String mac) {
        if (vendors == null) {
            vendors = new TreeMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(R.raw.vendors), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split("\t", 2);
                    if (fields.length == 2) {
                        vendors.put(fields[0].trim().toUpperCase(), fields[1].trim());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.log("NetXApp.getVendor", e.getMessage());
            }
        }
        String prefix = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        if (prefix.length() >= 6 && vendors.containsKey(prefix.substring(0, 6))) {
            return vendors.get(prefix.substring(0, 6));
        }
        return "Unknown";
    }

    int getListPosition() {
        return listPosition;
    }

    void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    /**
     * NetXApp::findNetworkRange
     *
     * The /24 range around the DHCP address, which Android stores with the first octet in the
     * lowest byte. The header holds the first address, .1, and the MAC field the last, .254.
     *
     * @param dhcpIp    Address from DhcpInfo.ipAddress
     * @return          The range, or null without an address
     */
    PacketData findNetworkRange(int dhcpIp) {
        if (dhcpIp == 0) {
            return null;
        }
        byte[] first = {(byte) dhcpIp, (byte) (dhcpIp >> 8), (byte) (dhcpIp >> 16), 1};
        byte[] last = {(byte) dhcpIp, (byte) (dhcpIp >> 8), (byte) (dhcpIp >> 16), (byte) 254};
        PacketData range = new PacketData();
        range.setHeader(first);
        range.setMac(last);
        return range;
    }

    /**
     * True while the Wi-Fi hotspot is on; WifiManager answers this only through its hidden
     * isWifiApEnabled, so any failure counts as off.
     */
    boolean isTetheringActive(WifiManager wifiManager) {
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }

    boolean getTetheringEnabled() {
        return tetheringEnabled;
    }

    void setTetheringEnabled(boolean tetheringEnabled) {
        this.tetheringEnabled = tetheringEnabled;
    }
}
