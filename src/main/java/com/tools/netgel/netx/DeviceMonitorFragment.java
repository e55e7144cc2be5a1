/*
 * Builds the monitor section of a device detail screen. It logs in to the device by SSH with the
 * stored SSH user, password, local address and port, runs "uptime" and shows its
 * output; a refused login or a closed port shows the error message instead. The SSH work runs in
 * an AsyncTask and the text is set on the UI thread in onPostExecute.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class DeviceMonitorFragment extends Fragment {

    /**
     * Connect timeout of the SSH session and channel, in milliseconds.
     */
    private static final int TIMEOUT = 5000;

    private TextView textViewOutput;

    /**
     * DeviceMonitorFragment::onCreateView
     *
     * Inflates the monitor view and starts the SSH status command.
     *
     * @param inflater              Inflates a new view
     * @param container             Container view that attach a UI to
     * @param savedInstanceState    Saved state
     * @return                      Fragment view hierarchy
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_network_device_details_monitor, container, false);
        ThemeColors theme = NetXApp.getInstance(view.getContext()).getThemeColors();

        // Get supplied device
        NetworkSettings device = ((DeviceDetailsFragment) getParentFragment()).device;

        LinearLayout linearLayoutMonitor = (LinearLayout) view.findViewById(R.id.linearLayoutMonitor);
        linearLayoutMonitor.setBackgroundColor(theme.backgroundColor);

        textViewOutput = (TextView) view.findViewById(R.id.textViewOutput);
        textViewOutput.setTextColor(theme.textColorMuted);

        // The tab host builds this fragment even when the tab is refused: no login without a user
        if (device.getSshUser() == null || device.getSshUser().isEmpty()) {
            textViewOutput.setText(R.string.configure_ssh);
            return view;
        }

        String address = device.getFirstAddress();
        if (address == null || address.isEmpty()) {
            address = device.getAddresses().get(0);
        }

        new MonitorTask(device.getSshUser(), device.getSshPassword(), address, device.getPort())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    /**
     * Runs "uptime" on the device by SSH; the result is its output or the error message.
     */
    @SuppressLint("StaticFieldLeak")
    private class MonitorTask extends AsyncTask<Void, Void, String> {
        private String user, password, host;
        private int port;

        MonitorTask(String user, String password, String host, int port) {
            this.user = user;
            this.password = password;
            this.host = host;
            this.port = port;
        }

        @Override
        protected String doInBackground(Void... nothing) {
            Session session = null;
            try {
                session = new JSch().getSession(user, host, port);
                session.setPassword(password);
                session.setConfig("StrictHostKeyChecking", "no");
                session.connect(TIMEOUT);

                ChannelExec channel = (ChannelExec) session.openChannel("exec");
                channel.setCommand("uptime");
                InputStream inputStream = channel.getInputStream();
                channel.connect(TIMEOUT);

                // Read the output until the command ends
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                channel.disconnect();
                return output.toString("UTF-8").trim();
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.log("DeviceMonitorFragment.MonitorTask.doInBackground", e.getMessage());
                return e.getMessage();
            } finally {
                if (session != null) {
                    session.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            textViewOutput.setText(result);
        }
    }
}
