/*
 * Scans the host given in the "ipv4" extra: every port of the app's port list is tried with a
 * short TCP connect on a small thread pool, off the main thread. Open ports are added to the list
 * in port-list order as their results come in; the progress line shows "Scanning…" and then the
 * number of open ports. The scan is cancelled when the screen is destroyed.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PortScanActivity extends BaseFragmentActivity {

    /**
     * Milliseconds a connect may take before the port counts as closed.
     */
    private static final int CONNECT_TIMEOUT = 200;

    /**
     * Connects that run at the same time.
     */
    private static final int SCAN_THREADS = 8;

    /**
     * Open ports found so far; the same list backs the adapter.
     */
    private List<HostEntry> openPorts;

    private PortAdapter portAdapter;

    private TextView progressView;

    private ScanTask scanTask;

    /**
     * PortScanActivity::onCreate
     *
     * Themes the screen, sets up the list and starts the scan of the host.
     *
     * @param savedInstanceState    Saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemedContentView(R.layout.activity_port_scan);

        String host = getIntent().getStringExtra("ipv4");

        TextView hostView = (TextView) findViewById(R.id.textViewHost);
        hostView.setText(host);

        progressView = (TextView) findViewById(R.id.textViewProgress);
        progressView.setTextColor(themeColors.textColorMuted);
        progressView.setText(getString(R.string.port_scanning));

        openPorts = new ArrayList<>();
        portAdapter = new PortAdapter(this, R.layout.port_scan, openPorts);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setBackgroundColor(themeColors.backgroundColor);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setAdapter(portAdapter);

        scanTask = new ScanTask(host, new ArrayList<>(netXApp.getDefaultPorts().values()));
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels the scan; the interrupt ends the wait for results and stops the pool.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        scanTask.cancel(true);
    }

    /**
     * Tries every port on a pool of SCAN_THREADS threads, then publishes the open ones in list
     * order and shows the count when done.
     */
    @SuppressLint("StaticFieldLeak")
    private class ScanTask extends AsyncTask<Void, HostEntry, Void> {

        private String host;

        private List<HostEntry> ports;

        ScanTask(String host, List<HostEntry> ports) {
            this.host = host;
            this.ports = ports;
        }

        @Override
        protected Void doInBackground(Void... args) {
            ExecutorService executor = Executors.newFixedThreadPool(SCAN_THREADS);
            try {
                List<Future<Boolean>> results = new ArrayList<>();
                for (final HostEntry port : ports) {
                    results.add(executor.submit(new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            return isOpen(host, port.getNumber());
                        }
                    }));
                }
                for (int i = 0; i < results.size() && !isCancelled(); i++) {
                    if (results.get(i).get()) {
                        publishProgress(ports.get(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.log("PortScanActivity.ScanTask.doInBackground", e.getMessage());
            } finally {
                executor.shutdownNow();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(HostEntry... entries) {
            openPorts.add(entries[0]);
            portAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void result) {
            progressView.setText(getString(R.string.open_ports_count, openPorts.size()));
        }

        /**
         * True when a TCP connect to the port succeeds within CONNECT_TIMEOUT; a refused, timed
         * out or unresolved connect means closed.
         */
        private boolean isOpen(String host, int port) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Binds the open ports to rows of R.layout.port_scan: number, name and description.
     */
    private class PortAdapter extends BaseAdapter {

        private Context context;

        private int layoutId;

        private List<HostEntry> items;

        PortAdapter(Context context, int layoutId, List<HostEntry> items) {
            this.context = context;
            this.layoutId = layoutId;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
                holder = new ViewHolder();
                holder.divider = convertView.findViewById(R.id.view);
                holder.numberView = (TextView) convertView.findViewById(R.id.textViewPortNumber);
                holder.nameView = (TextView) convertView.findViewById(R.id.textViewPortName);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.textViewPortDescription);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HostEntry port = items.get(position);
            // No divider above the first row; recycled rows need it restored.
            holder.divider.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            holder.divider.setBackgroundColor(themeColors.rowDividerColor);
            holder.numberView.setText(String.valueOf(port.getNumber()));
            holder.numberView.setTextColor(themeColors.textColor);
            holder.nameView.setText(port.getName());
            holder.nameView.setTextColor(themeColors.textColorMuted);
            holder.descriptionView.setText(port.getDescription());
            holder.descriptionView.setTextColor(themeColors.textColorMuted);
            return convertView;
        }

        class ViewHolder {
            View divider;
            TextView numberView, nameView, descriptionView;
        }
    }
}
