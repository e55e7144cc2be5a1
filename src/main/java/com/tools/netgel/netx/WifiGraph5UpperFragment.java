/*
 * Draws a signal graph for 5 GHz channels 149 to 165 into a new bitmap shown in a zoomable image
 * view. onCreateView stores the views in static fields and creates the Paints only after the image
 * view's first layout. refreshGraph uses a null axisPaint as its signal to show the text view
 * rather than draw. A drawn refresh lays out the axis, channel numbers, a dBm scale and one
 * trapezoid per result, with frequencyToX for X and signalToY for Y. channelMap is filled by the f
 * override and must exist before any refresh.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * 5 GHz (upper) Wi-Fi Graph Fragment
 */
public class WifiGraph5UpperFragment extends Fragment {


    // Graph drawing variables
    @SuppressLint("StaticFieldLeak")
    private static TextView wifiDisabledView;

    /**
     * Static fields are shared by all instances, so the latest inflated view is the one every
     * refreshGraph call draws into.
     */
    @SuppressLint("StaticFieldLeak")
    private static CustomImageViewWithZoom graphView;
    /**
     * Stays null until the layout listener runs; refreshGraph checks axisPaint to decide whether
     * to draw.
     */
    private static Paint axisPaint;
    private static Paint labelPaint;
    private static Paint dbPaint;
    private static Paint signalPaint;

    // Theme colors
    private ThemeColors theme;

    /**
     * Wi-Fi channels (upper) and their center frequencies in MHz
     */
    private static Map<Integer, Integer> channelMap;

    public static WifiGraph5UpperFragment newInstance() {
        return new WifiGraph5UpperFragment();
    }

    /**
     * Initialize Wi-Fi channel map
     */
    private void initChannelMap() {
        // TreeMap ordering by frequency makes the label loop run from 5745 up to 5825 MHz; each
        // call builds a new shared map.
        channelMap = new TreeMap<>();

        // 5745 / 5765 / 5785 / 5805 / 5825
        channelMap.put(5745, 149);
        // Frequencies 20 MHz apart map to channels numbered 4 apart, all within the 5735 to 5835
        // window of frequencyToX.
        channelMap.put(5765, 153);
        channelMap.put(5785, 157);
        channelMap.put(5805, 161);
        channelMap.put(5825, 165);
    }

    /**
     * Convert signal power value in RSSI into Y coordinate
     *
     * @param rssi    Received signal strength indicator (RSSI)
     * @param OFFSETY Center Y coordinate
     * @return Y coordinate
     */
    private int signalToY(int rssi, final int OFFSETY) {
        // Integer division fixes DENOM first, giving DENOM pixels per 10 dB. Example: OFFSETY 600
        // gives DENOM 75, and rssi -70 gives 600 - 600 + 7.5 * 50 = 375, the -70 label's row; -100
        // dBm falls on the baseline at 600.
        final double DENOM = OFFSETY / 8;
        return ((int) (OFFSETY - (DENOM * 8.0) + ((DENOM / 10.0) * (-rssi - 20))));
    }

    /**
     * Convert frequency into X coordinate
     *
     * @param frequency Frequency in MHz
     * @return X coordinate
     */
    private int frequencyToX(int frequency) {
        // Maps the 100 MHz window from 5735 onto graphView's current width. Example: width 1000
        // puts 5745 MHz at 10 * 1000 / 100 = 100 and 5825 MHz at 900.
        final int OFFSETFREQ = 5735;
        final int SPAN = 5835 - OFFSETFREQ; // 100
        return ((frequency - OFFSETFREQ) * graphView.getWidth() / SPAN);
    }

    /**
     * Convert sp into pixels
     *
     * @param unit Unit
     * @param size Size
     * @return Pixels
     */
    public int toPixels(int unit, float size) {
        // Converts with the system display metrics and truncates the result to whole pixels.
        return (int) TypedValue.applyDimension(unit, size, Resources.getSystem().getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_wifi_graph, container, false);

        // Apply themes
        theme = NetXApp.getInstance(v.getContext()).getThemeColors();
        LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.linearLayoutMain);
        linearLayout.setBackgroundColor(theme.backgroundColor);
        // --- Text view ---
        wifiDisabledView = (TextView) v.findViewById(R.id.textViewWifiEnable);
        wifiDisabledView.setBackgroundColor(theme.backgroundColor);
        wifiDisabledView.setTextColor(theme.textColorMuted);
        wifiDisabledView.setAlpha(0.38f);

        // --- Image view
        graphView = (CustomImageViewWithZoom) v.findViewById(R.id.imageViewWifiGraph);
        graphView.setBackgroundColor(theme.backgroundColor);
        // Image zoom
        graphView.enableZoom();

        // Paints wait for the first global layout of graphView; removing the listener inside it
        // means they are built only once per view.
        ViewTreeObserver viewTreeObserver = graphView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver vto = graphView.getViewTreeObserver();
                vto.removeOnGlobalLayoutListener(this);

                signalPaint = new Paint();
                signalPaint.setColor(theme.textColor);
                signalPaint.setStrokeWidth(5);
                // Alpha is set after the colour because setColor replaces alpha too; the result is
                // a translucent fill.
                signalPaint.setAlpha(50);

                axisPaint = new Paint();
                axisPaint.setColor(theme.textColorMuted);
                axisPaint.setStrokeWidth(1);

                labelPaint = new Paint();
                labelPaint.setColor(theme.textColor);
                labelPaint.setTextSize(toPixels(TypedValue.COMPLEX_UNIT_SP, 10));
                labelPaint.setFakeBoldText(true);

                dbPaint = new Paint();
                dbPaint.setColor(theme.textColorMuted);
                dbPaint.setTextSize(toPixels(TypedValue.COMPLEX_UNIT_SP, 8));
                dbPaint.setFakeBoldText(true);

            }
        });

        return v;
    }

    /**
     * Refresh Wi-Fi Graph
     *
     * @param scanResults   Scanned Wi-Fi results
     * @param displayWidth  Image width
     * @param displayHeight Image height
     */
    public void refreshGraph(ArrayList<ScanResult> scanResults, int displayWidth, int displayHeight) {
        // Exceptions from drawing, such as a zero-sized bitmap request, are swallowed after their
        // message is logged.
        try {
            // Nothing happens before this class has inflated a view.
            if (WifiGraph5UpperFragment.graphView != null) {

                // Create a blank bitmap of the given size
                Bitmap blankBitmap = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
                // The baseline sits 45 pixels above the bottom; channel labels at OFFSETY + 37 use
                // that margin. HEIGHT matches it, so the axis is level.
                final int OFFSETY = displayHeight - 50 + 5;
                final int HEIGHT = displayHeight - 50 + 5;
                Canvas blankCanvas = new Canvas(blankBitmap);
                // The bitmap is attached first and filled afterwards; the later invalidate makes
                // the view show the finished drawing over its theme background.
                WifiGraph5UpperFragment.graphView.setImageBitmap(blankBitmap);
                blankBitmap.eraseColor(Color.TRANSPARENT);

                // A non-null axisPaint means the listener has already created all four paints
                // together.
                if (axisPaint != null) {
                    WifiGraph5UpperFragment.wifiDisabledView.setVisibility(View.INVISIBLE); // Hide
                    WifiGraph5UpperFragment.graphView.setVisibility(View.VISIBLE); // Show

                    // Draw axis
                    blankCanvas.drawLine(displayWidth, OFFSETY, 0, HEIGHT, axisPaint); // x

                    // Draw Wi-Fi channels below the X axis
                    final int Y = 37; // Y position
                    String channel;
                    int frequencyMhz;
                    float textWidth;
                    for (Integer frequency : channelMap.keySet()) {
                        frequencyMhz = frequency; // in MHz
                        channel = String.valueOf(channelMap.get(frequency));
                        textWidth = labelPaint.measureText(channel);
                        // Channel numbers are centred on their frequency's X and placed 37 pixels
                        // under the baseline.
                        blankCanvas.drawText(channel, frequencyToX(frequencyMhz) - (textWidth / 2), OFFSETY + Y, labelPaint);
                    }

                    // Draw dB scales
                    final String[] dbLines = {"-90", "-80", "-70", "-60", "-50", "-40", "-30"};
                    // dB labels are drawn 50 pixels from the right edge at YOFFSET - DENOM * (i +
                    // 1). With OFFSETY 600 and DENOM 75, -90 sits at 525 and -30 at 75, matching
                    // signalToY.
                    final int XOFFSET = displayWidth - 50;
                    final int YOFFSET = OFFSETY;
                    int i = 0;
                    final int DENOM = YOFFSET / 8;
                    blankCanvas.drawText(dbLines[i], XOFFSET, YOFFSET - (DENOM * (i + 1)), dbPaint);
                    i++;
                    blankCanvas.drawText(dbLines[i], XOFFSET, YOFFSET - (DENOM * (i + 1)), dbPaint);
                    i++;
                    blankCanvas.drawText(dbLines[i], XOFFSET, YOFFSET - (DENOM * (i + 1)), dbPaint);
                    i++;
                    blankCanvas.drawText(dbLines[i], XOFFSET, YOFFSET - (DENOM * (i + 1)), dbPaint);
                    i++;
                    blankCanvas.drawText(dbLines[i], XOFFSET, YOFFSET - (DENOM * (i + 1)), dbPaint);
                    i++;
                    blankCanvas.drawText(dbLines[i], XOFFSET, YOFFSET - (DENOM * (i + 1)), dbPaint);
                    i++;
                    blankCanvas.drawText(dbLines[i], XOFFSET, YOFFSET - (DENOM * (i + 1)), dbPaint);

                    // Draw trapezoid
                    for (int j = 0; j < scanResults.size(); j++) {
                        // Results are not filtered by band here; each is logged, and one outside
                        // 5735 to 5835 MHz is placed beyond the view's edges.
                        ScanResult result = scanResults.get(j);

                        FileLogger.log("WifiGraph5UpperFragment.refreshGraph", "5 GHz (Upper) " + String.valueOf(result.frequency));

                        // Without width data a result spans 20 MHz; 5745 MHz at width 1000 covers
                        // X 0 to 200.
                        int startFrequencyMhz = frequencyToX(result.frequency - 10);
                        int endFrequencyMhz = frequencyToX(result.frequency + 10);

                        // channelWidth and centerFreq0 need API 23, so only 40 MHz results on
                        // newer devices change the span.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if(result.channelWidth == ScanResult.CHANNEL_WIDTH_40MHZ) {
                                if(result.frequency == result.centerFreq0) {
                                    // Center frequency is the primary frequency
                                    FileLogger.log("WifiGraph5UpperFragment.refreshGraph", "5 GHz (Upper) " + String.valueOf(result.frequency) + " = " + String.valueOf(result.centerFreq0));
                                    startFrequencyMhz = frequencyToX(result.frequency - 10);
                                    // Primary equal to centerFreq0: 5745 covers 5735 to 5775 MHz.
                                    endFrequencyMhz = frequencyToX(result.frequency + 20 + 10);
                                } else {
                                    FileLogger.log("WifiGraph5UpperFragment.refreshGraph", "5 GHz (Upper) " + String.valueOf(result.frequency) + " != " + String.valueOf(result.centerFreq0));
                                    if (result.frequency > result.centerFreq0) {
                                        // Upper channel
                                        startFrequencyMhz = frequencyToX(result.centerFreq0 - 20);
                                        // Primary above centerFreq0: 5765 with center 5755 covers
                                        // 5735 to 5775 MHz.
                                        endFrequencyMhz = frequencyToX(result.frequency + 10);
                                    } else if (result.frequency < result.centerFreq0) {
                                        // Lower channel
                                        startFrequencyMhz = frequencyToX(result.frequency - 10);
                                        // Primary below centerFreq0: 5745 with center 5755 covers
                                        // 5735 to 5775 MHz.
                                        endFrequencyMhz = frequencyToX(result.centerFreq0 + 20);
                                    }
                                }
                            }
                        }

                        // Y coordinate
                        final int OFFSETY25 = signalToY(result.level, OFFSETY);

                        // Quarter segments give the slopes and the middle half the top; X 0 to 200
                        // yields SEGSIZE 50 and a top from 50 to 150.
                        final int LINESIZE = (endFrequencyMhz - startFrequencyMhz);
                        final int LINESIZE25 = LINESIZE / 4;
                        final int SEGSIZE = LINESIZE25;

                        // X Coordinates
                        int startFrequencyMhz25 = startFrequencyMhz + SEGSIZE;
                        final int endFrequencyMhz25 = endFrequencyMhz - SEGSIZE;

                        // Slope 25%
                        blankCanvas.drawLine(startFrequencyMhz, OFFSETY, startFrequencyMhz25, OFFSETY25, labelPaint);
                        // Paths close down to the baseline so signalPaint's default fill shades
                        // under each edge, while the drawLine calls outline it with labelPaint.
                        Path path25 = new Path();
                        path25.moveTo(startFrequencyMhz, OFFSETY);
                        path25.lineTo(startFrequencyMhz, OFFSETY);
                        path25.lineTo(startFrequencyMhz25, OFFSETY25);
                        path25.lineTo(startFrequencyMhz25, OFFSETY);
                        path25.lineTo(startFrequencyMhz, OFFSETY);

                        final float ssidWidth = labelPaint.measureText(String.valueOf(result.SSID));
                        // The SSID is centred on the flat top, 5 pixels above the signal level.
                        blankCanvas.drawText(result.SSID, ((endFrequencyMhz25 - startFrequencyMhz25) / 2) + startFrequencyMhz25 - (ssidWidth / 2.0f), OFFSETY25 - 5, labelPaint);

                        // Flat
                        blankCanvas.drawLine(startFrequencyMhz25, OFFSETY25, endFrequencyMhz25, OFFSETY25, labelPaint);
                        Path pathFlat = new Path();
                        pathFlat.moveTo(startFrequencyMhz25, OFFSETY25);
                        pathFlat.lineTo(startFrequencyMhz25, OFFSETY25);
                        pathFlat.lineTo(endFrequencyMhz25, OFFSETY25);
                        pathFlat.lineTo(endFrequencyMhz25, OFFSETY);
                        pathFlat.lineTo(startFrequencyMhz25, OFFSETY);

                        // Slope 75%
                        blankCanvas.drawLine(endFrequencyMhz25, OFFSETY25, endFrequencyMhz, OFFSETY, labelPaint);
                        Path path75 = new Path();
                        path75.moveTo(endFrequencyMhz25, OFFSETY25);
                        path75.lineTo(endFrequencyMhz25, OFFSETY25);
                        path75.lineTo(endFrequencyMhz, OFFSETY);
                        path75.lineTo(endFrequencyMhz, OFFSETY);
                        path75.lineTo(endFrequencyMhz25, OFFSETY);

                        // Wi-Fi signal
                        blankCanvas.drawPath(path25, signalPaint);
                        blankCanvas.drawPath(pathFlat, signalPaint);
                        blankCanvas.drawPath(path75, signalPaint);

                    } // for loop

                    WifiGraph5UpperFragment.graphView.invalidate();

                } else // if (axisPaint != null)
                {
                    // Wi-Fi is disabled
                    WifiGraph5UpperFragment.wifiDisabledView.setVisibility(View.VISIBLE); // Show
                    // Runs only while the paints are missing; the text view is shown and the graph
                    // hidden.
                    WifiGraph5UpperFragment.graphView.setVisibility(View.INVISIBLE); // Hide
                }

            } // if (WifiGraph5UpperFragment.graphView != null)
        } catch (Exception ex) {
            FileLogger.log("WifiGraph5UpperFragment.refreshGraph ERROR:", ex.getMessage());
        }
    }


    /**
     * Calls super.f and then builds channelMap for the label loop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize channel frequency map
        initChannelMap();
    }

}
