/*
 * Runs a background loop that watches the Wi-Fi network and sends a notification when devices
 * appear that were absent from the previous scan. onHandleIntent polls connectivity at a
 * configured interval. On a monitored Wi-Fi network, scanWifiNetwork loads that network's saved
 * devices into devicesByMac and starts a DiscoveryTask. The task pings the whole address range on
 * worker threads, reads /proc/net/arp, and then, on the main thread, compares the result with
 * knownDevices: it stores new devices, updates presence flags and calls pushNotification.
 * knownDevices, firstScan, forceRescan and scanning are shared by the polling thread, the task
 * thread and the main thread without locking.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class NetworkMonitorService extends IntentService {
    /**
     * At most one discovery runs at a time; a new one starts only when this field is null or its
     * task is FINISHED.
     */
    private DiscoveryTask discoveryTask = null;
    /**
     * On a first scan with this flag false, saved devices whose first option is set are dropped
     * from the baseline, so they are reported again. With it true, as after onCreate or a start
     * command, the whole first ARP read becomes the baseline and nothing is reported.
     */
    private Boolean forceRescan = false;
    /**
     * True until the first ARP read after the service starts or the connection drops; that read
     * becomes the baseline.
     */
    private Boolean firstScan = true;
    /**
     * scanSubnet clears this flag when all pings finish, and runDiscovery spins until it is false.
     */
    private Boolean scanning = true;
    /**
     * The baseline from the previous scan, keyed like the ARP table; a key missing here counts as
     * a new device.
     */
    private volatile Map<String, String> knownDevices = new TreeMap<>();
    private NetworkDevice currentNetwork = null;
    /**
     * Saved devices of the current network, keyed by MAC address. It is rebuilt on every poll before a
     * discovery starts, into a new map that replaces it once filled, and the task reads it.
     */
    private volatile Map<String, NetworkSettings> devicesByMac = null;
    /**
     * A static record of devices reported so far, mapping key to display name. Nothing in this
     * service removes entries, so each notification lists every device reported since the process
     * started.
     */
    public static Map<String, String> connectedDevices = new TreeMap<>();

    /**
     * Sends one reachability probe with a one-second timeout. The answer is discarded, because
     * results are read afterwards from the kernel ARP table. Lookup and I/O failures are logged
     * and the thread ends.
     */
    private class PingRunnable implements Runnable {
        private String address;

        PingRunnable(String address) {
            this.address = address;
        }

        public void run() {
            try {
                InetAddress pingAddress = InetAddress.getByName(address);
                //noinspection ResultOfMethodCallIgnored
                pingAddress.isReachable(1000);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                FileLogger.log("NetworkMonitorService.NetworkDeviceRunnable.run", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                FileLogger.log("NetworkMonitorService.NetworkDeviceRunnable.run", e.getMessage());
            }
        }
    }

    /**
     * Holds the range, the database and the settings for one discovery. arpTable is filled on the
     * task thread and read later in onDiscoveryDone.
     */
    @SuppressLint("StaticFieldLeak")
    private class DiscoveryTask extends AsyncTask<Void, Void, Void> {
        private PacketData hostInfo;
        private NetXDatabaseHelper deviceDatabase;
        private Map<String, String> arpTable = null;
        private NetXApp settings;

        DiscoveryTask(PacketData hostInfo, NetXDatabaseHelper deviceDb, NetXApp settings) {
            this.hostInfo = hostInfo;
            this.deviceDatabase = deviceDb;
            this.settings = settings;
        }

        /**
         * Builds a map from the uppercased fourth column of /proc/net/arp, the hardware address,
         * to the first column, the IP address. Only lines containing 0x2, the flag of completed
         * entries, are kept, so the header line and incomplete entries are skipped. For a repeated
         * key, the first line wins.
         */
        private Map<String, String> readArpTable() {
            Map<String, String> arpTable = new TreeMap<>();
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
                String ipLine;
                while ((ipLine = bufferedReader.readLine()) != null) {
                    if (ipLine.contains("0x2")) {
                        String[] splitted = ipLine.split(" +");
                        if (splitted.length >= 4) {
                            try {
                                String ip = splitted[0];
                                String mac = splitted[3].toUpperCase();
                                if (!arpTable.containsKey(mac)) {
                                    arpTable.put(mac, ip);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                FileLogger.log("NetworkMonitorService.NetworkDiscoveryTask.readArpTable lineSplit",
                                        e.getMessage());
                            }
                        }
                    }
                }
                // On a first scan, knownDevices is set to this same map object, so the removals
                // below also drop those keys from the map returned to the caller.
                if (firstScan) {
                    knownDevices = arpTable;
                    if (!forceRescan) {
                        for (NetworkSettings deviceSettings : devicesByMac.values()) {
                            if (deviceSettings.getOptions().getFirst() != null && deviceSettings.getOptions().getFirst()) {
                                if (arpTable.containsKey(deviceSettings.getMac())) {
                                    knownDevices.remove(deviceSettings.getMac());
                                }
                            }
                        }
                    }
                    // Both flags are reset, so later scans compare against knownDevices normally.
                    forceRescan = false;
                    firstScan = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                FileLogger.log("NetworkMonitorService.NetworkDiscoveryTask.readArpTable", e.getMessage());
            }
            finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return arpTable;
        }

        // Pings every address of the range in five pools so that the ARP table gets filled
        private void scanSubnet(List<Integer> start, List<Integer> end) {
            // start and end hold the octets of the range's first and last address; the first
            // octet stays fixed.
            // For each pair of second and third octets, the last octet is split across five pools
            // of 20 threads each. With an end value of 255, 255/5 = 51, so the pools cover
            // start.get(3) to 50, 51 to 101, 102 to 152, 153 to 203 and 204 to 255.
            try {
                for (int j = start.get(1); j < end.get(1) + 1; j++) {
                    String jString = String.valueOf(j);
                    for (int k = start.get(2); k < end.get(2) + 1; k++) {
                        String kString = String.valueOf(k);
                        String baseAddress = String.valueOf(start.get(0)) + "." + jString + "." + kString;
                        ExecutorService executor = Executors.newFixedThreadPool(20);
                        ExecutorService executor1 = Executors.newFixedThreadPool(20);
                        ExecutorService executor2 = Executors.newFixedThreadPool(20);
                        ExecutorService executor3 = Executors.newFixedThreadPool(20);
                        ExecutorService executor4 = Executors.newFixedThreadPool(20);
                        for (int l = start.get(3); l < end.get(3) / 5; l++) {
                            executor.execute(new PingRunnable(baseAddress + "." + l));
                        }
                        // After shutdown a pool accepts no new tasks but finishes those already
                        // queued, so awaitTermination below returns once the pool drains.
                        executor.shutdown();
                        for (int l = end.get(3) / 5; l < end.get(3) / 5 * 2; l++) {
                            executor1.execute(new PingRunnable(baseAddress + "." + l));
                        }
                        executor1.shutdown();
                        for (int l = end.get(3) / 5 * 2; l < end.get(3) / 5 * 3; l++) {
                            executor2.execute(new PingRunnable(baseAddress + "." + l));
                        }
                        executor2.shutdown();
                        for (int l = end.get(3) / 5 * 3; l < end.get(3) / 5 * 4; l++) {
                            executor3.execute(new PingRunnable(baseAddress + "." + l));
                        }
                        executor3.shutdown();
                        for (int l = end.get(3) / 5 * 4; l < end.get(3) + 1; l++) {
                            executor4.execute(new PingRunnable(baseAddress + "." + l));
                        }
                        executor4.shutdown();
                        // All five pools must finish before the next third octet starts, so at
                        // most 100 probe threads exist at once.
                        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        executor1.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        executor2.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        executor3.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        executor4.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                    }
                }
                // Reached only if every pool terminated without an exception.
                scanning = false;
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.log("NetworkMonitorService.NetworkDiscoveryTask.refreshArpTable", e.getMessage());
            }
        }

        protected Void runDiscovery(Void... params) {
            try {
                byte[] headerToHex = this.hostInfo.getHeader();
                // Each masked byte is turned into hex and parsed back, which yields its unsigned
                // value: byte -64 becomes c0 and then 192. getHeader supplies the start octets and
                // getMac the end octets that scanSubnet uses.
                int firstOctetHeader = Integer.parseInt(Integer.toHexString(headerToHex[0] & 0xFF), 16);
                int secondOctetHeader = Integer.parseInt(Integer.toHexString(headerToHex[1] & 0xFF), 16);
                int thirdOctetHeader = Integer.parseInt(Integer.toHexString(headerToHex[2] & 0xFF), 16);
                int fourthOctetHeader = Integer.parseInt(Integer.toHexString(headerToHex[3] & 0xFF), 16);
                List<Integer> header = new ArrayList<>();
                header.add(0, firstOctetHeader);
                header.add(1, secondOctetHeader);
                header.add(2, thirdOctetHeader);
                header.add(3, fourthOctetHeader);
                byte[] macToHex = this.hostInfo.getMac();
                int firstOctetMask = Integer.parseInt(Integer.toHexString(macToHex[0] & 0xFF), 16);
                int secondOctetMask = Integer.parseInt(Integer.toHexString(macToHex[1] & 0xFF), 16);
                int thirdOctetMask = Integer.parseInt(Integer.toHexString(macToHex[2] & 0xFF), 16);
                int fourthOctetMask = Integer.parseInt(Integer.toHexString(macToHex[3] & 0xFF), 16);
                List<Integer> mask = new ArrayList<>();
                mask.add(0, firstOctetMask);
                mask.add(1, secondOctetMask);
                mask.add(2, thirdOctetMask);
                mask.add(3, fourthOctetMask);
                // Set before the scan, so the wait loop below blocks until scanSubnet clears it.
                scanning = true;
                try {
                    scanSubnet(header, mask);
                	try {
                		// A short pause after the pings before the ARP table is read, so that late
                		// answers can still be recorded.
                		Thread.sleep(500);
					} catch (InterruptedException e) {
                		e.printStackTrace();
					}
                    arpTable = readArpTable();
                    //noinspection StatementWithEmptyBody
                    while (scanning) {}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread through onPostExecute. A key absent from knownDevices is new. If
         * no saved device has that key as its MAC address, it is stored with the device type at index 19
         * of getDeviceTypes, the current network's id, the vendor looked up from the key and
         * both options set, and then reported. A saved device is reported only if its first option
         * is true.
         */
        protected void onDiscoveryDone(Void voids) {
            try {
                Boolean checkLocalAddresses = false;
                for (String deviceMac : arpTable.keySet()) {
                    if (!knownDevices.containsKey(deviceMac)) {
                        // deviceAddress holds the map value, the first ARP column, and deviceMac
                        // holds the key, the uppercased fourth column.
                        String deviceAddress = arpTable.get(deviceMac);
                        if (!devicesByMac.containsKey(deviceMac)) {
                            List<String> addresses = new ArrayList<>();
                            addresses.add(deviceAddress);
                            NetworkSettings deviceSettings = new NetworkSettings(
                                    settings.getDeviceTypes().get(19).getId(), addresses,
                                    deviceMac, currentNetwork.getNetworkId());
                            deviceSettings.setVendor(settings.getVendor(deviceMac));
                            deviceSettings.setOptions(new BooleanPair(true, true));
                            deviceDatabase.addNetworkDevice(deviceSettings.networkId, deviceSettings);
                            pushNotification(deviceAddress, deviceMac);
                            checkLocalAddresses = true;
                        }
                        else {
                            if (devicesByMac.get(deviceMac).getOptions().getFirst() != null &&
                                    devicesByMac.get(deviceMac).getOptions().getFirst()) {
                                pushNotification(deviceAddress, deviceMac);
                                checkLocalAddresses = true;
                            }
                        }
                    }
                }
                // Presence flags are rewritten only when something was reported. Each saved device
                // with a non-empty MAC address gets its second option set to whether it is in the
                // current ARP table, except index 1, which is always marked present.
                if (checkLocalAddresses) {
                    for (NetworkSettings deviceSettings : devicesByMac.values()) {
                        if (!deviceSettings.getMac().equals("")) {
                            if (deviceSettings.index != 1) {
                                if (!arpTable.containsKey(deviceSettings.getMac())) {
                                    deviceDatabase.modifyNetworkDeviceMonitoring(deviceSettings.networkId,
                                            deviceSettings.getAddresses().get(0), deviceSettings.getMac(),
                                            new BooleanPair(deviceSettings.getOptions().getFirst(), false));
                                }
                                else {
                                    deviceDatabase.modifyNetworkDeviceMonitoring(deviceSettings.networkId,
                                            deviceSettings.getAddresses().get(0), deviceSettings.getMac(),
                                            new BooleanPair(deviceSettings.getOptions().getFirst(), true));
                                }
                            }
                            else {
                                deviceDatabase.modifyNetworkDeviceMonitoring(deviceSettings.networkId,
                                        deviceSettings.getAddresses().get(0), deviceSettings.getMac(),
                                        new BooleanPair(deviceSettings.getOptions().getFirst(), true));
                            }
                        }
                    }
                }
                // This scan becomes the baseline, so a device is reported once per appearance and
                // again only after it has left the table.
                knownDevices = arpTable;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * doInBackground and onPostExecute only delegate, which splits the work between the task
         * thread and the main thread.
         */
        @Override
        protected Void doInBackground(Void ... params) { return runDiscovery(params); }

        @Override
        protected void onPostExecute (Void voids) {
            onDiscoveryDone(voids);
        }
    }

    public NetworkMonitorService() {
        super("NetworkMonitorService");
    }

    /**
     * Acts only on a connected Wi-Fi network. The network must be found in the database by its
     * SSID, with the quotes stripped, and its uppercased BSSID, and its monitored flag must be true.
     * The method then records the network as last scanned, reloads devicesByMac, computes the
     * range from the DHCP address and starts a discovery unless one is still running.
     */
    private void scanWifiNetwork(NetworkInfo networkInfo, NetXDatabaseHelper databaseHelper, NetXApp settings) {
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                WifiInfo info = wifi.getConnectionInfo();
                DhcpInfo dhcp = wifi.getDhcpInfo();
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    currentNetwork = databaseHelper.getNetworkByName(info.getSSID().replace("\"", ""), info.getBSSID().toUpperCase());
                    if (currentNetwork != null) {
                        settings.setListPosition(currentNetwork.getNetworkId());
                        databaseHelper.modifyLastScanNetworkId(currentNetwork.getNetworkId());
                        if (currentNetwork.getMonitored() != null &&
                                currentNetwork.getMonitored().getFlag() != null && currentNetwork.getMonitored().getFlag()) {
                            Map<String, NetworkSettings> savedDevices = new TreeMap<>();
                            for (NetworkSettings deviceSettings :
                                    databaseHelper.getFilteredNetworkDevices(currentNetwork.getNetworkId()).getDevices()) {
                                savedDevices.put(deviceSettings.getMac(), deviceSettings);
                            }
                            devicesByMac = savedDevices;
                            // A null range means no scan this round.
                            PacketData hostInfo = settings.findNetworkRange(dhcp.ipAddress);
                            if (hostInfo != null) {
                                if (discoveryTask == null) {
                                    discoveryTask = new DiscoveryTask(hostInfo, databaseHelper, settings);
                                    discoveryTask.execute();
                                } else if (discoveryTask.getStatus() == AsyncTask.Status.FINISHED) {
                                    discoveryTask = new DiscoveryTask(hostInfo, databaseHelper, settings);
                                    discoveryTask.execute();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.log("NetworkMonitorService.scanWifiNetwork", e.getMessage());
        }
    }

    /**
     * deviceId is the key in connectedDevices; a repeated id keeps its first name. One device
     * gives a single-line message, and several give a text listing every name. The same
     * notification id is used each time, so each call replaces the previous notification. Tapping
     * it opens SplashActivity.
     */
    private void pushNotification(String deviceName, String deviceId) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (!connectedDevices.containsKey(deviceId)) {
                connectedDevices.put(deviceId, deviceName);
            }
            NotificationCompat.Builder builder;
            if (connectedDevices.size() == 1) {
                StringBuilder bigTextBuilder = new StringBuilder(getString(R.string.device) + " " +
                        deviceName + " " + getString(R.string.is_connected));
                builder = new NotificationCompat.Builder(this, NetXApp.notificationIdText)
                        .setSmallIcon(R.drawable.netx)
                        .setContentTitle(String.valueOf(connectedDevices.size()) + " " + getString(R.string.new_device_connected))
                        .setContentText(bigTextBuilder.toString())
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setAutoCancel(true);
            } else {
                StringBuilder bigTextBuilder = new StringBuilder(getString(R.string.devices) + "\n");
                for (String listDeviceName : connectedDevices.values())
                    bigTextBuilder.append(listDeviceName).append("\n");
                bigTextBuilder.append(getString(R.string.are_connected));
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(bigTextBuilder.toString());
                builder = new NotificationCompat.Builder(this, NetXApp.notificationIdText)
                        .setSmallIcon(R.drawable.netx)
                        .setContentTitle(String.valueOf(connectedDevices.size()) + " " + getString(R.string.new_devices_connected))
                        .setContentText(bigTextBuilder.toString())
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setStyle(style)
                        .setAutoCancel(true);
            }
            // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused across
            // calls.
            Intent intent = new Intent(this, SplashActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            if (notificationManager != null) {
                notificationManager.notify(NetXApp.notificationId, builder.build());
            }
            FileLogger.log("NetworkMonitorService.pushNotification", "Notification sent");
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.log("NetworkMonitorService.pushNotification", e.getMessage());
        }
    }

    /**
     * From Android O on, the service runs in the foreground with an ongoing notification. A new
     * instance also sets forceRescan, so its first ARP read becomes a silent baseline.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NetXApp.serviceIdText)
                    .setSmallIcon(R.drawable.netx)
                    .setContentTitle(getResources().getString(R.string.netx_service_running))
                    .setContentText(getResources().getString(R.string.long_click_disable_notification));
            startForeground(NetXApp.idService, builder.build());
        }
        forceRescan = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The worker thread stays here until the interval is 0. The outer loop restarts polling after
     * any exception. Each inner pass refreshes the tethering state, scans when Wi-Fi is connected,
     * then sleeps. A lost connection, or Wi-Fi off without tethering, clears knownDevices and sets
     * firstScan, so the next connection starts a new baseline.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        while (true) {
            try {
                while (true) {
                    NetXDatabaseHelper databaseHelper = NetXDatabaseHelper.getInstance(this);
                    NetXApp settings = NetXApp.getInstance(this);
                    ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().
                            getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null) {
                        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wifi != null) {
                            settings.setTetheringEnabled(settings.isTetheringActive(wifi));
                            if (activeNetwork != null) {
                                if (wifi.isWifiEnabled()) {
                                    if (activeNetwork.isConnected()) {
                                        scanWifiNetwork(activeNetwork, databaseHelper, settings);
                                    } else {
                                        // A new map, so the one a discovery may still read
                                        // is left as it is.
                                        knownDevices = new TreeMap<>();
                                        firstScan = true;
                                    }
                                } else if (!settings.getTetheringEnabled()) {
                                    knownDevices = new TreeMap<>();
                                    firstScan = true;
                                }
                            }
                        }
                    }
                    try {
                        // A value of 0 ends monitoring by returning from onHandleIntent; an
                        // interrupt only cuts the current wait short.
                        Integer interval = databaseHelper.getWifiScanInterval();
                        if (interval != 0) {
                            Thread.sleep(interval * 1000); // convert seconds to milliseconds
                        }
                        else {
                        	return;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.log("NetworkMonitorService.onHandleIntent", e.getMessage());
            }
        }
    }

    /**
     * Each start request sets forceRescan. START_STICKY asks the system to recreate the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        forceRescan = true;
        return START_STICKY;
    }
}
