/*
 * List adapter over the Wi-Fi scan results it is given. The list is shared with the caller, which
 * fills it after each scan; clear empties that same list so every scan replaces the last one.
 * Each row shows the SSID, BSSID, channel and signal level, themed with the app's colours.
 */
package com.tools.netgel.netx;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class WifiAdapter extends BaseAdapter {

    private Context context;

    private int layoutResId;

    private ArrayList<ScanResult> networks;

    private ThemeColors theme;

    WifiAdapter(Context context, int layoutResId, ArrayList<ScanResult> networks, NetXApp app) {

        this.context = context;

        this.layoutResId = layoutResId;

        this.networks = networks;

        this.theme = app.getThemeColors();

    }

    /**
     * Empties the list shared with the caller.
     */
    public void clear() {
        networks.clear();
    }

    /**
     * Converts a centre frequency in MHz to its Wi-Fi channel: 2412..2472 give 1..13, 2484 gives
     * 14 and 5000..5900 give the 5 GHz channels (all above 14). Any other frequency gives -1.
     */
    static int frequencyToChannel(int frequency) {
        if (frequency >= 2412 && frequency <= 2472) {
            return (frequency - 2407) / 5;
        } else if (frequency == 2484) {
            return 14;
        } else if (frequency >= 5000 && frequency <= 5900) {
            return (frequency - 5000) / 5;
        }
        return -1;
    }

    @Override
    public int getCount() {
        return networks.size();
    }

    @Override
    public Object getItem(int position) {
        return networks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a row only when no recycled view is passed, caching its child views in a
     * ViewHolder tag; colours are reapplied on every bind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);

            holder = new ViewHolder();

            holder.ssidText = (TextView) convertView.findViewById(R.id.textViewSSID);

            holder.bssidText = (TextView) convertView.findViewById(R.id.textViewBSSID);

            holder.channelText = (TextView) convertView.findViewById(R.id.textViewChannel);

            holder.levelText = (TextView) convertView.findViewById(R.id.textViewLevel);

            holder.divider = convertView.findViewById(R.id.view);

            convertView.setTag(holder);

        } else holder = (ViewHolder) convertView.getTag();

        ScanResult network = networks.get(position);

        // The top row hides its divider; recycled views keep their previous state, so both ways
        // are set.
        if (position == 0) {

            holder.divider.setVisibility(View.INVISIBLE);

        } else {

            holder.divider.setVisibility(View.VISIBLE);

        }

        holder.divider.setBackgroundColor(theme.rowDividerColor);

        holder.ssidText.setText(network.SSID);

        holder.ssidText.setTextColor(theme.textColor);

        holder.bssidText.setText(network.BSSID);

        holder.bssidText.setTextColor(theme.textColorMuted);

        holder.channelText.setText(context.getString(R.string.wifi_channel, frequencyToChannel(network.frequency)));

        holder.channelText.setTextColor(theme.textColorMuted);

        holder.levelText.setText(network.level + " dBm");

        holder.levelText.setTextColor(theme.textColorMuted);

        return convertView;

    }

    class ViewHolder {
        TextView ssidText;
        TextView bssidText;
        TextView channelText;
        TextView levelText;
        View divider;
    }
}
