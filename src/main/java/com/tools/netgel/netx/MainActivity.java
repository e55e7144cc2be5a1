/*
 * The main screen. It lists the saved Wi-Fi networks in a spinner and, below it, the devices of the
 * chosen network: first this phone as a ScanProfile, then the saved devices in DeviceRegistry
 * order. When Wi-Fi is connected and its network is not saved yet, the network is added as
 * monitored so NetworkMonitorService watches it. Tapping a device opens DeviceDetailsFragment in
 * the container in place of the list; popping the back stack shows the list again.
 */
package com.tools.netgel.netx;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseDrawerFragmentActivity {

    private ListView listView;
    private FrameLayout frameLayoutDetails;
    private WifiManager wifiManager;

    /**
     * The saved networks, in the order of the spinner rows.
     */
    private List<NetworkDevice> networks;
    private NetworkDevice currentNetwork;
    private DeviceRegistry deviceRegistry;

    /**
     * The rows of the list: the phone first, then the saved devices.
     */
    private List<NetworkSettings> devices = new ArrayList<>();
    private DeviceAdapter deviceAdapter;

    /**
     * MainActivity::getCurrentNetwork
     *
     * @return  The network chosen in the spinner
     */
    NetworkDevice getCurrentNetwork() {
        return currentNetwork;
    }

    /**
     * MainActivity::getDeviceRegistry
     *
     * @return  The devices shown, this phone included
     */
    DeviceRegistry getDeviceRegistry() {
        return deviceRegistry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content layout must be known before the drawer is built
        setContentLayoutId(R.layout.activity_main);
        super.onCreate(savedInstanceState);

        LinearLayout linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);
        linearLayoutMain.setBackgroundColor(themeColors.backgroundColor);

        LinearLayout linearLayoutTitle = (LinearLayout) findViewById(R.id.linearLayoutTitle);
        linearLayoutTitle.setBackgroundColor(themeColors.textColor);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Add the connected Wi-Fi network when it is not saved yet, monitored
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getNetworkId() != -1 && wifiInfo.getBSSID() != null) {
                String ssid = wifiInfo.getSSID().replace("\"", "");
                String bssid = wifiInfo.getBSSID().toUpperCase();
                if (databaseHelper.getNetworkByName(ssid, bssid) == null) {
                    databaseHelper.addNetwork(ssid, bssid, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.log("MainActivity.onCreate", e.getMessage());
        }

        listView = (ListView) findViewById(R.id.listViewDevices);
        listView.setBackgroundColor(themeColors.backgroundColor);
        deviceAdapter = new DeviceAdapter(this);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDeviceDetails(devices.get(position));
            }
        });

        frameLayoutDetails = (FrameLayout) findViewById(R.id.frameLayoutDetails);
        // After a recreation the fragment manager has restored the details the back stack holds
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            listView.setVisibility(View.GONE);
            frameLayoutDetails.setVisibility(View.VISIBLE);
        }

        // Back from the details shows the list again
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    frameLayoutDetails.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Saved Wi-Fi networks, starting at the one NetXApp's list position names
        networks = databaseHelper.getNetworks();
        List<String> ssids = new ArrayList<>();
        int position = 0;
        for (int i = 0; i < networks.size(); i++) {
            ssids.add(networks.get(i).getName());
            if (networks.get(i).getNetworkId() == netXApp.getListPosition()) {
                position = i;
            }
        }
        ArrayAdapter<String> networkAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ssids);
        networkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        CustomSpinnerWithClick spinner = (CustomSpinnerWithClick) findViewById(R.id.spinnerNetwork);
        spinner.setAdapter(networkAdapter);
        setupDrawerToggle(spinner);
        if (!networks.isEmpty()) {
            spinner.setSelection(position);
            showNetwork(networks.get(position));
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first call only repeats the selection made above
                if (networks.get(position) != currentNetwork) {
                    showNetwork(networks.get(position));
                    netXApp.setListPosition(currentNetwork.getNetworkId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * MainActivity::showNetwork
     *
     * Loads the devices of a network, with this phone first.
     *
     * @param network   The chosen network
     */
    private void showNetwork(NetworkDevice network) {
        currentNetwork = network;
        deviceRegistry = databaseHelper.getFilteredNetworkDevices(network.getNetworkId());
        List<NetworkSettings> savedDevices = new ArrayList<>(deviceRegistry.getDevices());

        ScanProfile phone = getPhoneProfile(network.getNetworkId());
        deviceRegistry.add(phone);

        devices.clear();
        devices.add(phone);
        devices.addAll(savedDevices);
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * MainActivity::getPhoneProfile
     *
     * This phone as a device of the network: model, Wi-Fi address, MAC and its vendor.
     *
     * @param networkId     Network id
     * @return              The phone's ScanProfile, type 8 (Smartphone)
     */
    private ScanProfile getPhoneProfile(int networkId) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The address is stored with the first octet in the lowest byte
        int ip = wifiInfo.getIpAddress();
        String ipAddress = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
        String macAddress = wifiInfo.getMacAddress();
        NetworkDetails networkDetails = new NetworkDetails(Build.MODEL, ipAddress, macAddress, netXApp.getVendor(macAddress));

        List<String> addresses = new ArrayList<>();
        addresses.add(ipAddress);
        return new ScanProfile(8, addresses, macAddress, networkId, networkDetails);
    }

    /**
     * MainActivity::showDeviceDetails
     *
     * Opens the details of a device in place of the list.
     *
     * @param device    The tapped device
     */
    private void showDeviceDetails(NetworkSettings device) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayoutDetails, DeviceDetailsFragment.newInstance(device.getMac()))
                .addToBackStack(null)
                .commit();
        listView.setVisibility(View.GONE);
        frameLayoutDetails.setVisibility(View.VISIBLE);
    }

    /**
     * One row per device: name, IP address and MAC address.
     */
    private class DeviceAdapter extends BaseAdapter {
        private Context context;

        DeviceAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.network_device, parent, false);
            }
            NetworkSettings device = devices.get(position);

            // Name: notes, else title, else the phone's hostname or the vendor
            String name = device.getNotes();
            if (name == null || name.isEmpty()) {
                name = device.getTitle();
            }
            if (name == null || name.isEmpty()) {
                if (device instanceof ScanProfile) {
                    name = ((ScanProfile) device).hostname;
                } else {
                    name = device.getVendor();
                }
            }

            String macAddress = device.getMac();
            if (netXApp.getHideMACAddress() == 1) {
                macAddress = "XX:XX:XX:XX:XX:XX";
            }

            convertView.setBackgroundResource(themeColors.backgroundResource);

            TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            textViewName.setText(name);
            textViewName.setTextColor(themeColors.textColor);

            TextView textViewIPAddress = (TextView) convertView.findViewById(R.id.textViewIPAddress);
            textViewIPAddress.setText(device.getAddresses().get(0));
            textViewIPAddress.setTextColor(themeColors.textColorMuted);

            TextView textViewMACAddress = (TextView) convertView.findViewById(R.id.textViewMACAddress);
            textViewMACAddress.setText(macAddress);
            textViewMACAddress.setTextColor(themeColors.textColorMuted);

            return convertView;
        }
    }
}
