/*
 * Runs repeated single-request pings to a host on a background task, shows each reply as a list
 * row, then a summary of packet counts, loss and round-trip statistics. When the view is created,
 * the UI is themed; if the static target is set and the type is IPv4, startPing resets state and
 * launches PingTask on a new thread pool. The task loops while the shared running flag is true,
 * calling ping once a second with an increasing sequence number. ping runs the system ping
 * command, parses its output into a PingResult and updates the shared PingStats and sample list.
 * stopPing clears the flag, cancels the task, computes average and standard deviation and swaps
 * the list for the summary panel.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PingFragment extends Fragment {

    /**
     * Maximum pool size for the executor built in startPing; with a core size of 60, threads
     * beyond the core are only added once the bounded queue is full.
     */
    private static final int MAX_THREADS = 80;
    private static final int WORK_QUEUE_SIZE = 80;

    /**
     * Alpha applied to the unsupported-address message so it reads as dimmed text.
     */
    private static final float DISABLED_TEXT_ALPHA = 0.38f;

    /**
     * Loop flag shared between the UI thread and PingTask: startPing sets it true, stopPing and a
     * failed result set it false, and doInBackground checks it, and its own cancellation, before
     * and after each ping.
     */
    private volatile Boolean running = false;

    /**
     * Backing list of the ListView rows; the same instance is handed to ResultAdapter, so clearing
     * or adding here changes what the adapter reports once notifyDataSetChanged runs.
     */
    private List<PingResult> results;

    private ResultAdapter resultAdapter;

    private TextView messageText;

    private ProgressBar progressBar;

    private ListView listView;

    private ScrollView scrollView;

    private TextView transmittedText, receivedText, lossText, timeText;

    private TextView errorsText, minText, maxText, avgText, stdDevText;

    private PingTask pingTask = null;

    /**
     * Counters for the current run, replaced by every startPing and filled in by ping; stopPing
     * reads it to fill the summary.
     */
    private PingStats stats;

    private ThemeColors theme;

    /**
     * Read when the view is created; when non-null, a ping starts immediately.
     */
    public static String targetHost;

    /**
     * Only AddressType.IPv4 starts a ping; any other value, null included, shows the unsupported
     * message instead.
     */
    public static AddressType ipVersion;

    /**
     * Set by doInBackground just before the first ping and subtracted from the current time in
     * stopPing to get the elapsed milliseconds.
     */
    private long startTime;

    /**
     * Round-trip times in milliseconds parsed from each reply; recreated at the start of
     * doInBackground and used by stopPing for average and standard deviation.
     */
    private List<Double> rttSamples;

    /**
     * Mutable run statistics: transmitted, received and lossPercent start at 0, the other fields
     * stay null until a value is parsed, and stopPing leaves the matching summary text as "-" for
     * null.
     */
    private class PingStats {
        private Integer transmitted = 0;

        Integer getTransmitted() {
            return transmitted;
        }

        void setTransmitted(Integer transmitted) {
            this.transmitted = transmitted;
        }

        Integer getReceived() {
            return received;
        }

        void setAvgRtt(Double avgRtt) {
            this.avgRtt = avgRtt;
        }

        void setReceived(Integer received) {
            this.received = received;
        }

        Integer getLossPercent() {
            return lossPercent;
        }

        public void setMaxRtt(Double maxRtt) {
            this.maxRtt = maxRtt;
        }

        void setLossPercent(Integer lossPercent) {
            this.lossPercent = lossPercent;
        }

        public Integer getElapsedMs() {
            return elapsedMs;
        }

        void setStdDevRtt(Double stdDevRtt) {
            this.stdDevRtt = stdDevRtt;
        }

        public void setElapsedMs(Integer elapsedMs) {
            this.elapsedMs = elapsedMs;
        }

        public Integer getErrors() {
            return errors;
        }

        public void setErrors(Integer errors) {
            this.errors = errors;
        }

        public Double getMinRtt() {
            return minRtt;
        }

        Double getAvgRtt() {
            return avgRtt;
        }

        public Double getMaxRtt() {
            return maxRtt;
        }

        Double getStdDevRtt() {
            return stdDevRtt;
        }

        public void setMinRtt(Double minRtt) {
            this.minRtt = minRtt;
        }

        private Integer received = 0;

        private Integer lossPercent = 0;

        private Integer elapsedMs;

        private Integer errors;

        /**
         * minRtt and maxRtt are kept as running extremes by ping; avgRtt and stdDevRtt are set
         * only by stopPing, rounded to two decimals.
         */
        private Double minRtt, avgRtt, maxRtt, stdDevRtt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the ping layout, applies the theme colours to every view and starts with the list,
     * message and progress bar hidden; a ping starts here only if a target host is already set.
     */
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_ping_ipv4_ipv6, container, false);

        NetXApp netXApp = NetXApp.getInstance(rootView.getContext());

        theme = netXApp.getThemeColors();

        LinearLayout main = rootView.findViewById(R.id.linearLayout);

        main.setBackgroundColor(theme.backgroundColor);

        results = new ArrayList<>();

        // The adapter gets the view's context, which it later casts to Activity to reach an
        // inflater.
        resultAdapter = new ResultAdapter(rootView.getContext(), R.layout.ping, results);

        listView = rootView.findViewById(R.id.pingListView);

        listView.setBackgroundColor(theme.backgroundColor);

        listView.setAdapter(resultAdapter);

        listView.setDivider(null);

        listView.setDividerHeight(0);

        listView.setVisibility(View.INVISIBLE);

        messageText = rootView.findViewById(R.id.textViewMessage);

        messageText.setVisibility(View.GONE);

        scrollView = rootView.findViewById(R.id.scrollView);

        scrollView.setBackgroundColor(theme.backgroundColor);

        transmittedText = rootView.findViewById(R.id.textViewPacketsTrasmittedValue);

        transmittedText.setTextColor(theme.textColorMuted);

        TextView transmittedTextHead = rootView.findViewById(R.id.textViewPacketsTrasmitted);

        transmittedTextHead.setTextColor(theme.textColorMuted);

        receivedText = rootView.findViewById(R.id.textViewPacketsReceivedValue);

        receivedText.setTextColor(theme.textColor);

        TextView receivedTextHead = rootView.findViewById(R.id.textViewPacketsReceived);

        receivedTextHead.setTextColor(theme.textColor);

        lossText = rootView.findViewById(R.id.textViewPacketsLossValue);

        lossText.setTextColor(theme.textColor);

        TextView lossTextHead = rootView.findViewById(R.id.textViewPacketsLoss);

        lossTextHead.setTextColor(theme.textColor);

        timeText = rootView.findViewById(R.id.textViewTimeValue);

        timeText.setTextColor(theme.textColorMuted);

        TextView timeTextHead = rootView.findViewById(R.id.textViewTime);

        timeTextHead.setTextColor(theme.textColorMuted);

        rootView.findViewById(R.id.oneView).setBackgroundColor(theme.rowDividerColor);

        rootView.findViewById(R.id.twoView).setBackgroundColor(theme.rowDividerColor);

        errorsText = rootView.findViewById(R.id.textViewErrorsValue);

        errorsText.setTextColor(theme.textColor);

        TextView errorsTextHead = rootView.findViewById(R.id.textViewErrors);

        errorsTextHead.setTextColor(theme.textColor);

        minText = rootView.findViewById(R.id.textViewMinValue);

        minText.setTextColor(theme.textColorMuted);

        TextView minTextHead = rootView.findViewById(R.id.textViewMin);

        minTextHead.setTextColor(theme.textColorMuted);

        maxText = rootView.findViewById(R.id.textViewMaxValue);

        maxText.setTextColor(theme.textColorMuted);

        TextView maxTextHead = rootView.findViewById(R.id.textViewMax);

        maxTextHead.setTextColor(theme.textColorMuted);

        avgText = rootView.findViewById(R.id.textViewAvgValue);

        avgText.setTextColor(theme.textColorMuted);

        TextView avgTextHead = rootView.findViewById(R.id.textViewAvg);

        avgTextHead.setTextColor(theme.textColorMuted);

        stdDevText = rootView.findViewById(R.id.textViewStdDevValue);

        stdDevText.setTextColor(theme.textColorMuted);

        TextView stdDevTextHead = rootView.findViewById(R.id.textViewStdDev);

        stdDevTextHead.setTextColor(theme.textColorMuted);

        progressBar = rootView.findViewById(R.id.progressBar);

        // Tints the spinner with the theme text colour; SRC_IN keeps the drawable's shape and
        // replaces its colour.
        progressBar.getIndeterminateDrawable().setColorFilter(theme.textColor, android.graphics.PorterDuff.Mode.SRC_IN);

        progressBar.setBackgroundColor(theme.backgroundColor);

        progressBar.setVisibility(View.INVISIBLE);

        if (targetHost != null) {

            if (ipVersion == AddressType.IPv4) {

                startPing(targetHost);

            } else {

                // Any non-IPv4 address type ends here: the message is shown, dimmed with
                // DISABLED_TEXT_ALPHA, and no task is started.
                messageText.setVisibility(View.VISIBLE);

                messageText.setText(getResources().getString(R.string.no_ipv6_supported));

                messageText.setTextColor(theme.textColorMuted);

                messageText.setAlpha(DISABLED_TEXT_ALPHA);

            }

        }

        return rootView;

    }

    /**
     * Ends a run and shows its summary: it stops the loop, computes elapsed time and the average
     * and population standard deviation of the samples, rounds both to two decimals, and writes
     * every non-null stat into the summary views. Any exception is printed and logged, not
     * rethrown.
     */
    void stopPing() {

        try {

            running = false;

            // Cancelling with interrupt wakes a sleeping doInBackground early; the loop still ends
            // through the cleared running flag.
            if (pingTask != null) pingTask.cancel(true);

            listView.setVisibility(View.GONE);

            scrollView.setVisibility(View.VISIBLE);

            long endTime = System.currentTimeMillis();

            long duration = endTime - startTime;

            // Elapsed time is narrowed to int; for example, a start at 1000 and a stop at 6500
            // give 5500 ms.
            stats.setElapsedMs((int) duration);

            Double totalRttMs = 0d;

            for (Double rttEntry : rttSamples) {

                totalRttMs = totalRttMs + rttEntry;

            }

            // The average is only computed when the samples sum to non-zero, so an empty sample
            // list never reaches the division.
            if (totalRttMs != 0) {

                Double avgRtt = totalRttMs / rttSamples.size();

                BigDecimal avgRttBigDecimal = new BigDecimal(avgRtt);

                // Rounds half up to two places; for example, samples 10.1, 10.2 and 10.4 average
                // 10.2333… and are stored as 10.23.
                avgRttBigDecimal = avgRttBigDecimal.setScale(2, RoundingMode.HALF_UP);

                stats.setAvgRtt(avgRttBigDecimal.doubleValue());

                // variance is computed against the unrounded average
                Double squaredAvgRtt = 0d;

                for (Double rttEntry : rttSamples) {

                    squaredAvgRtt = squaredAvgRtt + ((rttEntry - avgRtt) * (rttEntry - avgRtt));

                }

                // Divides by the sample count, not count minus one, giving the population
                // deviation: samples 10 and 20 average 15, the squared deviations sum to 50, 50 /
                // 2 = 25 and the root is 5.
                Double stdDevRtt = Math.sqrt(squaredAvgRtt / rttSamples.size());

                BigDecimal stdDevRttBigDecimal = new BigDecimal(stdDevRtt);

                stdDevRttBigDecimal = stdDevRttBigDecimal.setScale(2, RoundingMode.HALF_UP);

                stdDevRtt = stdDevRttBigDecimal.doubleValue();

                stats.setStdDevRtt(stdDevRtt);

            }

            progressBar.setVisibility(View.INVISIBLE);

            messageText.setVisibility(View.GONE);

            if (stats != null) {

                if (stats.getTransmitted() != null) transmittedText.setText(String.valueOf(stats.getTransmitted()));

                if (stats.getReceived() != null) receivedText.setText(String.valueOf(stats.getReceived()));

                if (stats.getLossPercent() != null) lossText.setText(stats.getLossPercent() + "%");

                if (stats.getElapsedMs() != null) timeText.setText(stats.getElapsedMs() + " ms");

                // Errors are shown only when non-zero, so a run without error counts keeps the "-"
                // set by startPing.
                if (stats.getErrors() != null && stats.getErrors() != 0) errorsText.setText(String.valueOf(stats.getErrors()));

                if (stats.getMinRtt() != null) minText.setText(stats.getMinRtt() + " ms");

                if (stats.getMaxRtt() != null) maxText.setText(stats.getMaxRtt() + " ms");

                if (stats.getAvgRtt() != null) avgText.setText(stats.getAvgRtt() + " ms");

                // Standard deviation is written without the " ms" suffix used by the other
                // round-trip values.
                if (stats.getStdDevRtt() != null) stdDevText.setText(String.valueOf(stats.getStdDevRtt()));

            }

        } catch (Exception ex) {

            ex.printStackTrace();

            FileLogger.log("PingActivity.stopPing ERROR:", ex.getMessage());

        }

    }

    /**
     * Resets the list, stats and summary texts, switches to the live list with a spinner, and
     * launches a new PingTask for the host on a newly built executor. It must run after the view
     * is created, since it uses every view field.
     */
    void startPing(String hostname) {

        try {

            results.clear();

            resultAdapter.notifyDataSetChanged();

            // Set before the task starts so its first loop check passes.
            running = true;

            listView.setVisibility(View.VISIBLE);

            scrollView.setVisibility(View.GONE);

            progressBar.setVisibility(View.VISIBLE);

            // A fresh PingStats resets the counters to 0 and the remaining fields to null for this
            // run.
            stats = new PingStats();

            // Summary texts reset to "-", which stays for any stat left null or, for errors, zero.
            transmittedText.setText("-");

            receivedText.setText("-");

            lossText.setText("-");

            timeText.setText("-");

            errorsText.setText("-");

            minText.setText("-");

            maxText.setText("-");

            avgText.setText("-");

            stdDevText.setText("-");

            // Bounded queue of 80 tasks; only one PingTask is ever submitted to each executor
            // built here, and the executor is shut down so its thread ends with that task.
            LinkedBlockingQueue<Runnable> linkedBlockingQueue = new LinkedBlockingQueue<Runnable>(WORK_QUEUE_SIZE);

            // Core size 60, maximum MAX_THREADS; idle threads above the core size end after 10
            // seconds.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(

                    60, MAX_THREADS, 10, TimeUnit.SECONDS, linkedBlockingQueue);

            pingTask = new PingTask(hostname);

            // executeOnExecutor runs doInBackground on this pool instead of AsyncTask's default
            // serial executor.
            pingTask.executeOnExecutor(executor);

            executor.shutdown();

        } catch (Exception ex) {

            ex.printStackTrace();

            FileLogger.log("PingActivity.startPing ERROR:", ex.getMessage());

        }

    }

    /**
     * One row of the result list: source, time text, sequence label, detail text, and whether the
     * ping counts as a success.
     */
    private class PingResult {

        private String source, time, message, detail;

        /**
         * False only for the could-not-find-host rows built by ping; doInBackground stops the
         * loop on it, while a timeout row is still marked true.
         */
        private Boolean success;

        public PingResult(String source, String time, String message, String detail, Boolean success) {

            this.source = source;

            this.time = time;

            this.message = message;

            this.detail = detail;

            this.success = success;

        }

        public String getSource() {return source;}

        public String getTime() {return time;}

        String getMessage() {
            return message;
        }

        String getDetail() {
            return detail;
        }

        Boolean getSuccess() { return success; }

    }

    /**
     * Binds PingResult rows to the ping row layout, reusing row views through ViewHolder tags.
     */
    private class ResultAdapter extends BaseAdapter {

        private Context context;

        private int layoutId;

        private List<PingResult> items;

        ResultAdapter(Context context, int layoutId, List<PingResult> items) {

            this.context = context;

            this.layoutId = layoutId;

            this.items = items;

        }

        public PingResult getResult(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getResult(position);
        }

        /**
         * Every row reports id 0, so ids cannot tell rows apart.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a row only when no recycled view is passed, caching its child views in a
         * ViewHolder tag; recycled views reuse that tag. Colours are reapplied on every bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {

                // Requires the context given to the constructor to be an Activity, otherwise this
                // cast throws.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();

                convertView = inflater.inflate(layoutId, parent, false);

                holder = new ViewHolder();

                holder.fromText = convertView.findViewById(R.id.textViewFrom);

                holder.timeText = convertView.findViewById(R.id.textViewTime);

                holder.sequenceText = convertView.findViewById(R.id.textViewSequence);

                holder.resultText = convertView.findViewById(R.id.textViewPingResult);

                holder.divider = convertView.findViewById(R.id.view);

                convertView.setTag(holder);

            } else holder = (ViewHolder) convertView.getTag();

            PingResult result = getResult(position);

            // The top row hides its divider so no line appears above the first result; visibility
            // is set both ways because recycled views keep their previous state.
            if (position == 0) {

                holder.divider.setVisibility(View.INVISIBLE);

            } else {

                holder.divider.setVisibility(View.VISIBLE);

            }

            holder.divider.setBackgroundColor(theme.rowDividerColor);

            holder.fromText.setText(result.getSource());

            holder.fromText.setTextColor(theme.textColorMuted);

            holder.timeText.setTextColor(theme.textColor);

            holder.timeText.setText(result.getTime());

            holder.sequenceText.setText(result.getMessage());

            holder.sequenceText.setTextColor(theme.textColorMuted);

            holder.resultText.setText(result.getDetail());

            holder.resultText.setTextColor(theme.textColorMuted);

            return convertView;

        }

        class ViewHolder {

            TextView fromText, timeText, sequenceText, resultText;

            View divider;

        }

    }

    /**
     * Non-static inner task that holds the fragment implicitly; the lint check for that is
     * suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class PingTask extends AsyncTask<Void, Void, Void> {

        private String host;

        PingTask(String host) {
            this.host = host;
        }

        /**
         * Pings the host repeatedly with sequence numbers 1, 2, 3… until running turns false,
         * appending each result, refreshing the list on the UI thread and pausing one second after
         * each success. An exception ends the loop and is logged.
         */
        @Override
        protected Void doInBackground(Void... args) {
            try {

                Integer i = 1;

                PingResult result;

                // A new sample list and start time per run, both read later by stopPing.
                rttSamples = new ArrayList<>();

                startTime = System.currentTimeMillis();

                // A stopped task ends even when a new run has set the flag again.
                while (running && !isCancelled()) {

                    result = ping(host, i, rttSamples);

                    // Results that arrive after running was cleared are dropped, so a stopped run
                    // adds no late rows.
                    if (result != null && running && !isCancelled()) {

                        final PingResult row = result;

                        // A failed lookup ends the run itself: the flag is cleared, the task
                        // cancelled, and on the UI thread the spinner is hidden and PingActivity's
                        // start button shown.
                        if (!result.getSuccess()) {

                            running = false;

                            if (pingTask != null) pingTask.cancel(true);

                            if (getActivity() != null) {

                                // getActivity() is checked again inside the runnable, since the runnable
                                // runs later on the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {

                                        progressBar.setVisibility(View.INVISIBLE);

                                        if (getActivity() != null)
                                            ((PingActivity) getActivity()).showStartButton();

                                    }
                                });

                            }

                        }

                        // The row is added on the UI thread, right before the list is told of it.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {

                                    results.add(row);

                                    resultAdapter.notifyDataSetChanged();

                                    // Scrolls to the newest row after each refresh.
                                    listView.setSelection(resultAdapter.getCount() - 1);

                                }
                            });

                        // Only successful pings wait one second; a failure exits at once. An
                        // interrupt from cancel(true) is caught here, and the loop then exits on
                        // the cleared flag.
                        if (result.getSuccess()) {

                            try {

                                Thread.sleep(1000);

                            } catch (InterruptedException e) {

                                e.printStackTrace();

                            }

                        }

                    }

                    // The sequence advances even when ping returned null, so numbering counts
                    // attempts, not rows.
                    i++;

                }

            } catch (Exception ex) {

                ex.printStackTrace();

                FileLogger.log("PingActivity.PingTask.doInBackground ERROR:", ex.getMessage());

            }

            return null;

        }

        /**
         * Runs one system ping with a single request and waits for it to exit. It skips the first
         * output line, parses the next line as the reply and any line containing a comma as the
         * summary. Returns a failure row for a bad target or no output, a timeout row for an empty
         * reply line, and whatever was built so far on an exception.
         */
        private PingResult ping(String host, Integer i, List<Double> rttSamples) {

            PingResult result = null;

            Process process = null;

            try {

                String target = host.trim();

                // Blank targets and ones starting with "-" are rejected, so ping can never read
                // the host as an option.
                if (target.isEmpty() || target.startsWith("-"))
                    return new PingResult(host, "", "Ping request could not find host", "Check the name and try again", false);

                // The argument array goes straight to exec without a shell, and -c 1 makes each
                // call send one request.
                String[] command = {"ping", "-c", "1", target};

                process = Runtime.getRuntime().exec(command);

                // Blocks until the command exits; the output is read afterwards.
                process.waitFor();

                String line;

                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                // Consumes the first output line; if there is none, the failure row is built and
                // the loop below finds no lines either.
                if ((line = reader.readLine()) == null) result = new PingResult(host, "", "Ping request could not find host", "Check the name and try again", false);

                // Counts parsed reply lines: only the first line after the skipped one is treated
                // as the reply, and later lines only feed the summary check.
                int read = 0;

                while ((line = reader.readLine()) != null) {
                    FileLogger.log("PingActivity.PingTask.isPing:", line);
                    String from = "", bytes = "", ttl = "", time = "", rtt = "";
                    // For a reply like "64 bytes from X: icmp_seq=1 ttl=64 time=12.3 ms", from is
                    // the text between "from" and the last colon, bytes is "64 ", ttl is "64",
                    // time is "12.3 ms", and 12.3 is added to the samples.
                    if (read == 0) {
                        if (!line.equals("")) {
                            if (line.contains("from")) {
                                from = line.split("from")[1];
                                from = from.substring(0, from.lastIndexOf(":"));
                            }
                            // Lines containing a capital "From" take the text up to the first
                            // colon instead.
                            if (line.contains("From"))
                                from = line.split("From")[1].split(":")[0];
                            if (line.contains("bytes"))
                                bytes = line.split("bytes")[0];
                            if (line.contains("ttl"))
                                ttl = line.split("ttl=")[1].split(" ")[0];
                            if (line.contains("time")) {
                                time = line.split("time=")[1];
                                rtt = time.split(" ")[0];
                                rttSamples.add(Double.valueOf(rtt));
                                // The first sample sets both extremes; later samples replace min
                                // or max only when strictly smaller or larger.
                                if (stats.getMinRtt() != null) {
                                    if (stats.getMinRtt() > Double.valueOf(rtt))
                                        stats.setMinRtt(Double.valueOf(rtt));
                                } else stats.setMinRtt(Double.valueOf(rtt));
                                if (stats.getMaxRtt() != null) {
                                    if (stats.getMaxRtt() < Double.valueOf(rtt))
                                        stats.setMaxRtt(Double.valueOf(rtt));
                                } else stats.setMaxRtt(Double.valueOf(rtt));
                            }
                            String detail = "";
                            // A line with bytes, time or ttl gets a bytes/TTL detail; otherwise
                            // the text after "icmp_seq=1", minus its first character, is used.
                            if (!bytes.equals("") || !time.equals("") || !ttl.equals(""))
                                detail = "bytes=" + bytes + ", TTL=" + ttl;
                            else if (line.contains("icmp_seq=1"))
                                detail = line.split("icmp_seq=1")[1].substring(1);
                            // Success is true even for an unparsed line, and the sequence label
                            // uses the loop counter i, not ping's own icmp_seq.
                            result = new PingResult(from.trim(), time, "ICMP sequence=" + i, detail, true);
                        } else result = new PingResult("Request timed out", "", "ICMP sequence=" + i, "No reply", true);
                        read++;
                    }
                    // summary line with the transmitted, received and error counts
                    if (line.contains(",")) {
                        // Every summary line counts as one transmitted packet, whatever count it
                        // reports.
                        stats.setTransmitted(stats.getTransmitted() + 1);
                        String[] lines = line.split(", ");
                        for (String statsLine : lines) {
                            if (statsLine.contains("received")) {
                                String[] statsInfo = statsLine.split(" ");
                                FileLogger.log("PingActivity.PingTask.isPing:", statsLine);
                                // A part like "1 received" adds its leading number to the received
                                // total.
                                stats.setReceived(stats.getReceived() + Integer.valueOf(statsInfo[0]));
                            }
                            if (statsLine.contains("errors")) {
                                FileLogger.log("PingActivity.PingTask.isPing:", statsLine);
                                String[] statsInfo = statsLine.split(" ");
                                // Drops the first character of the count, so "+2 errors" gives
                                // "2".
                                String errors = statsInfo[0].substring(1);
                                if (stats.getErrors() != null)
                                    stats.setErrors(stats.getErrors() + Integer.valueOf(errors));
                                else stats.setErrors(Integer.valueOf(errors));
                            }
                        }
                        // Loss is recomputed from run totals with integer division: 3 received of
                        // 4 transmitted gives 300 / 4 = 75, so loss is 25%.
                        Integer receivedProb = (stats.getReceived() * 100 / stats.getTransmitted());
                        stats.setLossPercent(100 - receivedProb);
                    }
                }

                process.destroy();

                return result;

            } catch (Exception ex) {

                ex.printStackTrace();

                FileLogger.log("PingActivity.PingTask.isPing ERROR:", ex.getMessage());

                // Ends the process and closes its streams on this path too.
                if (process != null) process.destroy();

            }

            return result;

        }

    }

    /**
     * Runs stopPing after the superclass call, so the loop flag is cleared and the task cancelled
     * when this callback fires; a refused address started no run, so there is nothing to stop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pingTask != null) stopPing();
    }

}
