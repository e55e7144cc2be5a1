/*
 * Builds a tabbed detail screen for one device, identified by the MAC string that newInstance puts
 * in the argument bundle. In onCreateView, it inflates the layout, gets a NetworkDevice and the matching
 * NetworkSettings from the hosting MainActivity, adds the Info, optional Settings, Tools and
 * Monitor tabs, and sizes and colors them from the app's ThemeColors. A tab-change listener
 * refuses the Monitor tab while the device's SSH user is null or empty, sends the user back to the
 * tab remembered in currentTab, and recolors every icon after each change. The device, theme and
 * currentTab fields are shared between the setup code and that listener.
 */
package com.tools.netgel.netx;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

public class DeviceDetailsFragment extends Fragment {

    /**
     * Holds the id of the last tab the listener accepted. It starts as "Info" because that tab is
     * added first and is current at start.
     */
    private String currentTab = "Info";
    public NetworkSettings device;
    private ThemeColors theme;
    public NetworkDevice network;

    /**
     * Scales by the display density, so 30 dp becomes 60 px on a screen with a density factor of
     * 2.
     */
    private float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    public static DeviceDetailsFragment newInstance(String macAddress) {
        DeviceDetailsFragment fragment = new DeviceDetailsFragment();
        Bundle args = new Bundle();
        // The key must match the one read back in onCreateView. Otherwise the MAC lookup there gets null.
        args.putString("network_device_mac", macAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FragmentTabHost tabHost;
        final TabWidget tabWidget;
        View rootView = inflater.inflate(R.layout.fragment_network_device_details, container, false);
        if (getArguments() != null) {
            String macAddress;
            macAddress = getArguments().getString("network_device_mac");
            theme = NetXApp.getInstance(rootView.getContext()).getThemeColors();

            MainActivity activity = (MainActivity) getActivity();

            if (activity != null) {
                network = activity.getCurrentNetwork();
                // device is dereferenced without a null check in the setup and in the listener,
                // so getByMac must find a match for this MAC.
                device = activity.getDeviceRegistry().getByMac(macAddress);
                tabHost = (FragmentTabHost) rootView.findViewById(R.id.tabHost);
                // The host has to be set up before any tab is added to it.
                tabHost.setup(activity, getChildFragmentManager(), android.R.id.tabcontent);

                tabHost.addTab(tabHost.newTabSpec("Info")
                                .setIndicator(
                                        "", ResourcesCompat.getDrawable(getResources(),  R.drawable.info_tab, null)),
                        DeviceInfoFragment.class, null);
                // Skipping Settings shifts the later positions. With it, the tabs are Info 0,
                // Settings 1, Tools 2, Monitor 3. Without it, they are Info 0, Tools 1, Monitor 2.
                if (device.index != 1)
                    tabHost.addTab(tabHost.newTabSpec("Settings").setIndicator(
                            "", ResourcesCompat.getDrawable(getResources(),  R.drawable.settings_tab, null)),
                            WakeAndSshSettingsFragment.class, null);
                tabHost.addTab(tabHost.newTabSpec("Tools")
                                .setIndicator(
                                        "", ResourcesCompat.getDrawable(getResources(), R.drawable.tools_tab, null)),
                        ToolsFragment.class, null);
                tabHost.addTab(tabHost.newTabSpec("Monitor")
                                .setIndicator(
                                        "", ResourcesCompat.getDrawable(getResources(), R.drawable.monitor_tab, null)),
                        DeviceMonitorFragment.class, null);

                tabWidget = tabHost.getTabWidget();
                tabWidget.setDividerDrawable(null);
                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {
                        // The check runs only when index != 1, so the Settings tab exists and the
                        // positions used in the switch below line up with the tab ids.
                        if (device.index != 1 && tabId.equals("Monitor")) {
                            // A null user and an empty user get identical handling: a toast with
                            // the configure_ssh string, then a return to the previous tab.
                            if (device.getSshUser() == null) {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        getResources().getString(R.string.configure_ssh),
                                        Toast.LENGTH_SHORT).show();
                                // stay on the previously selected tab
                                tabId = currentTab;
                                // Maps the remembered id to its position. If the remembered id is
                                // "Monitor", no case matches and the current tab is left as it is.
                                switch (currentTab) {
                                    case "Info":
                                        tabHost.setCurrentTab(0);
                                        break;
                                    case "Settings":
                                        tabHost.setCurrentTab(1);
                                        break;
                                    case "Tools":
                                        tabHost.setCurrentTab(2);
                                        break;
                                }
                            }
                            else if (device.getSshUser().isEmpty()) {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        getResources().getString(R.string.configure_ssh),
                                        Toast.LENGTH_SHORT).show();
                                // stay on the previously selected tab
                                tabId = currentTab;
                                switch (currentTab) {
                                    case "Info":
                                        tabHost.setCurrentTab(0);
                                        break;
                                    case "Settings":
                                        tabHost.setCurrentTab(1);
                                        break;
                                    case "Tools":
                                        tabHost.setCurrentTab(2);
                                        break;
                                }
                            }
                        }
                        // Runs after every change, including refused ones. The current icon gets
                        // colorHeader. The others get colorSelected when getSecond() is true, and
                        // colorHeader otherwise, so with false every icon has the same color.
                        for (int i = 0; i < tabWidget.getChildCount(); i++) {
                            final View tabView = tabWidget.getChildAt(i);
                            ImageView iconView = (ImageView) tabView.findViewById(android.R.id.icon);
                            if (i == tabHost.getCurrentTab()) {
                                iconView.setColorFilter(theme.colorHeader);
                            } else {
                                if (device.getOptions().getSecond()) {
                                    iconView.setColorFilter(theme.colorSelected);
                                } else {
                                    iconView.setColorFilter(theme.colorHeader);
                                }
                            }
                        }
                        // On a refusal tabId was reset to the old value, so currentTab keeps
                        // pointing at the tab the user was sent back to.
                        currentTab = tabId;
                    }
                });

                // One-time styling at creation. Each tab is 30 dp tall with weight 1.0, so all
                // tabs share the widget's width equally.
                for(int i=0;i<tabWidget.getChildCount();i++) {
                    final View tabView = tabWidget.getChildAt(i);
                    int height = (int) dpToPx(getContext(), 30);
                    LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, height, 1.0f);
                    tabView.setLayoutParams(tabParams);
                    ImageView iconView = (ImageView) tabView.findViewById(android.R.id.icon);

                    // Only in this branch is each icon resized to an 18 dp square with a 4 dp top
                    // margin.
                    if (getActivity() != null) {
                        int dim = (int) dpToPx(getContext(), 18);
                        int topMargin = (int) dpToPx(getContext(), 4);
                        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                                dim, dim);
                        iconParams.setMargins(0, topMargin, 0, 0);
                        iconView.setLayoutParams(iconParams);
                    }

                    // Applies the same icon-color rule as the listener, so the colors are right
                    // before any tab change happens.
                    if (i == tabHost.getCurrentTab()) {
                        iconView.setColorFilter(theme.colorHeader);
                    } else {
                        if (device.getOptions().getSecond()) {
                            iconView.setColorFilter(theme.colorSelected);
                        } else {
                            iconView.setColorFilter(theme.colorHeader);
                        }
                    }
                    // set the background for each tab
                    if (device.getOptions().getSecond()) {
                        tabView.setBackgroundColor(theme.textColor);
                    } else {
                        tabView.setBackgroundColor(theme.colorFooter);
                    }
                }

                LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.linearLayoutMain);
                layout.setBackgroundColor(theme.backgroundColor);
            }
        }

        // Returned whether or not the tabs were built, so the caller always gets the inflated
        // layout.
        return rootView;

    }
}
