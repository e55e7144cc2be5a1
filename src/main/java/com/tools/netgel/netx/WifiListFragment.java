/*
 * Shows Wi-Fi scan results in a themed ListView backed by the WifiAdapter passed to newInstance.
 * The adapter and list view are static, so newInstance must run before onCreateView attaches the
 * adapter. updateVisibility acts on the shared list whichever instance it is called on, and does
 * nothing until a view exists.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Wi-Fi List Fragment
 */
public class WifiListFragment extends Fragment {

    @SuppressLint("StaticFieldLeak")
    private static WifiAdapter adapter;

    @SuppressLint("StaticFieldLeak")
    private static ListView listView;

    /**
     * Stores the adapter in the shared static field, replacing any earlier one; the new fragment
     * keeps no reference of its own.
     */
    public static WifiListFragment newInstance(WifiAdapter adapter) {
        WifiListFragment fragment = new WifiListFragment();
        WifiListFragment.adapter = adapter;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_wifi_list, container, false);

        listView = (ListView) v.findViewById(R.id.wifiListView);
        // The adapter comes from the static field, so it is whatever the latest newInstance call
        // supplied.
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        ThemeColors theme = NetXApp.getInstance(v.getContext()).getThemeColors();
        listView.setBackgroundColor(theme.backgroundColor);

        return v;
    }

    /**
     * Show or hide the list based on number of Wi-Fi entries
     */
    public void updateVisibility(ArrayList<ScanResult> scanResults) {
        if(WifiListFragment.listView != null) {
            // An empty list uses GONE so it takes no layout space; scanResults must be non-null
            // because its size is read.
            if(scanResults.size() == 0) {
                WifiListFragment.listView.setVisibility(View.GONE);
            } else {
                WifiListFragment.listView.setVisibility(View.VISIBLE);
            }
        }
    }

}
