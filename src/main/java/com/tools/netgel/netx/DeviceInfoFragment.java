/*
 * Builds the info section of a device detail screen: the device's name, address, MAC address
 * (masked while MAC addresses are hidden), vendor and type. The device is the network field of the
 * parent DeviceDetailsFragment; for this phone, a ScanProfile, its own hostname, address, MAC and
 * vendor fill the values the saved settings leave empty.
 */
package com.tools.netgel.netx;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DeviceInfoFragment extends Fragment {

    /**
     * DeviceInfoFragment::onCreateView
     *
     * Inflates the device info view and fills in the device's values.
     *
     * @param inflater              Inflates a new view
     * @param container             Container view that attach a UI to
     * @param savedInstanceState    Saved state
     * @return                      Fragment view hierarchy
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_network_device_details_info, container, false);
        NetXApp appSettings = NetXApp.getInstance(view.getContext());
        ThemeColors theme = appSettings.getThemeColors();

        // Get supplied device
        NetworkSettings device = ((DeviceDetailsFragment) getParentFragment()).device;

        String name = device.getNotes();
        if (isEmpty(name)) {
            name = device.getTitle();
        }
        String address = device.getAddresses().get(0);
        String macAddress = device.getMac();
        String vendor = device.getVendor();
        String type = "";
        for (DeviceType deviceType : appSettings.getDeviceTypes()) {
            if (deviceType.getId() == device.getTypeId()) {
                type = deviceType.getName();
            }
        }

        // This phone keeps its own values in the ScanProfile fields
        if (device instanceof ScanProfile) {
            ScanProfile profile = (ScanProfile) device;
            if (isEmpty(name)) {
                name = profile.hostname;
            }
            if (isEmpty(address)) {
                address = profile.ipAddress;
            }
            if (isEmpty(macAddress)) {
                macAddress = profile.macAddress;
            }
            if (isEmpty(vendor)) {
                vendor = profile.vendor;
            }
        }

        // Hide MAC address
        if (appSettings.getHideMACAddress() == 1) {
            macAddress = "XX:XX:XX:XX:XX:XX";
        }

        LinearLayout linearLayoutInfo = (LinearLayout) view.findViewById(R.id.linearLayoutInfo);
        linearLayoutInfo.setBackgroundColor(theme.backgroundColor);

        setRow(view, R.id.textViewNameLabel, R.id.textViewNameValue, name, theme);
        setRow(view, R.id.textViewAddressLabel, R.id.textViewAddressValue, address, theme);
        setRow(view, R.id.textViewMACAddressLabel, R.id.textViewMACAddressValue, macAddress, theme);
        setRow(view, R.id.textViewVendorLabel, R.id.textViewVendorValue, vendor, theme);
        setRow(view, R.id.textViewTypeLabel, R.id.textViewTypeValue, type, theme);

        return view;
    }

    /**
     * Themes a label and shows a value.
     */
    private void setRow(View view, int labelId, int valueId, String value, ThemeColors theme) {
        TextView textViewLabel = (TextView) view.findViewById(labelId);
        textViewLabel.setTextColor(theme.textColor);
        TextView textViewValue = (TextView) view.findViewById(valueId);
        textViewValue.setText(value);
        textViewValue.setTextColor(theme.textColorMuted);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
