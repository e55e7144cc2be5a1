/*
 * Builds the tools section of a device detail screen. onCreateView() inflates the layout, takes the device
 * from getParentFragment(), applies theme colours and drawables to the ping and port scan rows, and attaches a
 * click handler to each. Each handler builds an Intent for PingActivity or PortScanActivity. The
 * Intent carries the device's first address under "ipv4" and a "pageType" extra, and is passed to
 * startActivity(Intent).
 */
package com.tools.netgel.netx;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToolsFragment extends Fragment {

    /**
     * Set in onCreateView() and read only when a row is tapped, so the address sent is whatever the device
     * holds at click time.
     */
    private NetworkSettings device;

    /**
     * ToolsFragment::onCreateView
     *
     * Inflates the device tools view and sets up the ping and port scan rows.
     *
     * @param inflater              Inflates a new view
     * @param container             Container view that attach a UI to
     * @param savedInstanceState    Saved state
     * @return                      Fragment view hierarchy
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_network_device_details_tools, container, false);
        // Theme settings are needed only while building the view, so they stay local here instead
        // of being kept in fields.
        NetXApp appSettings = NetXApp.getInstance(view.getContext());
        ThemeColors theme = appSettings.getThemeColors();

        // Get supplied device
        if (getParentFragment() != null) {
            // Same source as the settings fragment: the network field of getParentFragment() cast to
            // DeviceDetailsFragment.
            device = ((DeviceDetailsFragment) getParentFragment()).device;
        }

        View oneView = view.findViewById(R.id.oneView);
        LinearLayout linearLayoutPing = (LinearLayout) view.findViewById(R.id.linearLayoutPing);
        LinearLayout linearLayoutPortScan = (LinearLayout) view.findViewById(R.id.linearLayoutPortScan);
        TextView textViewPing = (TextView) view.findViewById(R.id.textViewPing);
        ImageView imageViewPing = (ImageView) view.findViewById(R.id.imageViewPing);
        TextView textViewPortScan = (TextView) view.findViewById(R.id.textViewPortScan);
        ImageView imageViewPortScan = (ImageView) view.findViewById(R.id.imageViewStartPortScan);

        oneView.setBackgroundColor(theme.rowDividerColor);
        linearLayoutPing.setBackgroundResource(theme.backgroundResource);
        linearLayoutPortScan.setBackgroundResource(theme.backgroundResource);
        textViewPing.setTextColor(theme.textColorMuted);
        // Both tool rows use the theme's toolIconResource value as their icon drawable.
        imageViewPing.setImageResource(theme.toolIconResource);
        textViewPortScan.setTextColor(theme.textColorMuted);
        imageViewPortScan.setImageResource(theme.toolIconResource);

        // Ping tool
        linearLayoutPing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Start new activity
                Intent intent = new Intent(view.getContext(), PingActivity.class);
                // The first entry of getAddresses() is the target; it must exist when the row is
                // tapped or get(0) throws.
                intent.putExtra("ipv4", device.getAddresses().get(0));
                intent.putExtra("pageType", ScreenType.LinearLayout);
                // The prepared Intent is handed to this fragment's startActivity(Intent).
                startActivity(intent);
            }
        });

        // Port scan tool
        linearLayoutPortScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Start new activity
                Intent intent = new Intent(view.getContext(), PortScanActivity.class);
                // Same extras as the ping row; only the target activity class differs, so both
                // screens receive the same keys.
                intent.putExtra("ipv4", device.getAddresses().get(0));
                intent.putExtra("pageType", ScreenType.LinearLayout);
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * ToolsFragment::onCreate
     *
     * Passes the saved state on to the base fragment.
     *
     * @param bundle    Saved state
     */
    @Override
    public void onCreate(Bundle bundle) {
        // Only forwards to the base class; no state of its own is saved.
        super.onCreate(bundle);
    }
}
