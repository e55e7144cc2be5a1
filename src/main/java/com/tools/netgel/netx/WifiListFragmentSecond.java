/*
 * Shows Wi-Fi scan results in a second themed ListView with the same layout as WifiListFragment,
 * but with its own static adapter and list view. The two lists can therefore carry different
 * adapters at the same time. newInstance must set the adapter before onCreateView attaches it.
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
public class WifiListFragmentSecond extends Fragment {

    @SuppressLint("StaticFieldLeak")
    private static WifiAdapter adapter;

    @SuppressLint("StaticFieldLeak")
    private static ListView listView;

    /**
     * Overwrites this class's static adapter only; any later onCreateView of any instance picks up
     * the latest one.
     */
    public static WifiListFragmentSecond newInstance(WifiAdapter adapter) {
        WifiListFragmentSecond fragment = new WifiListFragmentSecond();
        WifiListFragmentSecond.adapter = adapter;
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
        if(WifiListFragmentSecond.listView != null) {
            // GONE for no results, VISIBLE otherwise; scanResults must not be null, and nothing
            // happens before a view exists.
            if(scanResults.size() == 0) {
                WifiListFragmentSecond.listView.setVisibility(View.GONE);
            } else {
                WifiListFragmentSecond.listView.setVisibility(View.VISIBLE);
            }
        }
    }

}
