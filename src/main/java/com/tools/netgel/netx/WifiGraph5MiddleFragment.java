/*
 * Draws a signal graph for 5 GHz channels 100 to 140 into a fresh bitmap and shows it in a
 * zoomable image view. onCreateView binds the views to static fields and waits for the image
 * view's first layout pass before it creates the four Paints. Until then axisPaint is null, and
 * refreshGraph shows the text view instead of drawing. Each refresh draws a baseline axis, channel
 * numbers from channelMap, a dBm scale and one trapezoid per scan result. It maps frequency to X
 * with frequencyToX and RSSI to Y with signalToY. The f override must fill channelMap before
 * refreshGraph runs; otherwise the label loop throws and the error is only logged.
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
 * 5 GHz (middle) Wi-Fi Graph Fragment
 */
public class WifiGraph5MiddleFragment extends Fragment {


    // Graph drawing variables
    @SuppressLint("StaticFieldLeak")
    private static TextView wifiDisabledView;

    /**
     * Views and paints are static, so every instance shares them: the view bound by the latest
     * onCreateView wins, and refreshGraph can be called on any instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static CustomImageViewWithZoom graphView;
    /**
     * Null until the layout listener in onCreateView runs; refreshGraph reads axisPaint's null
     * state to choose between drawing the graph and showing wifiDisabledView.
     */
    private static Paint axisPaint;
    private static Paint labelPaint;
    private static Paint dbPaint;
    private static Paint signalPaint;

    // Theme colors
    private ThemeColors theme;

    /**
     * Wi-Fi channels (middle) and their center frequencies in MHz
     */
    private static Map<Integer, Integer> channelMap;

    public static WifiGraph5MiddleFragment newInstance() {
        return new WifiGraph5MiddleFragment();
    }

    /**
     * Initialize Wi-Fi channel map
     */
    private void initChannelMap() {
        // A TreeMap keyed by frequency makes keySet iterate in ascending MHz, so channel labels
        // are drawn left to right; each call replaces the shared map.
        channelMap = new TreeMap<>();

        // Keys are frequencies 20 MHz apart and values are their channel numbers, all inside the
        // 5490 to 5710 MHz window that frequencyToX uses.
        channelMap.put(5500, 100);
        channelMap.put(5520, 104);
        channelMap.put(5540, 108);
        channelMap.put(5560, 112);
        channelMap.put(5580, 116);
        channelMap.put(5600, 120);
        channelMap.put(5620, 124);
        channelMap.put(5640, 128);
        channelMap.put(5660, 132);
        channelMap.put(5680, 136);
        channelMap.put(5700, 140);
    }

    /**
     * Convert signal power value in RSSI into Y coordinate
     *
     * @param rssi    Received signal strength indicator (RSSI)
     * @param OFFSETY Center Y coordinate
     * @return Y coordinate
     */
    private int signalToY(int rssi, final int OFFSETY) {
        // DENOM is OFFSETY/8 in integer division, so each 10 dB moves DENOM pixels, the same
        // spacing as the dB labels. Example: OFFSETY 445 gives DENOM 55, and rssi -60 gives 445 -
        // 440 + 5.5 * 40 = 225, the row of the -60 label; -100 dBm lands on the baseline at 445
        // and -20 dBm at 5.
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
        // Maps the 220 MHz window from 5490 onto graphView's current width, multiplying before
        // dividing to keep integer precision. Example: width 1100 puts 5500 MHz at 10 * 1100 / 220
        // = 50 and 5700 MHz at 1050.
        final int OFFSETFREQ = 5490;
        final int SPAN = 5710 - OFFSETFREQ; // 220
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
        // Uses the system display metrics, not this fragment's resources, and truncates; 10 sp at
        // a scaled density of 2 gives 20 pixels.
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

        // Paint creation waits for graphView's first global layout; the listener removes itself,
        // so the paints are built once per inflated view.
        ViewTreeObserver viewTreeObserver = graphView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver vto = graphView.getViewTreeObserver();
                vto.removeOnGlobalLayoutListener(this);

                signalPaint = new Paint();
                signalPaint.setColor(theme.textColor);
                signalPaint.setStrokeWidth(5);
                // setAlpha follows setColor because setColor also sets alpha from the colour; the
                // low alpha keeps the filled trapezoids translucent where networks overlap.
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
        // Any exception while drawing, for example Bitmap.createBitmap rejecting a zero width or
        // height, is caught and only logged, so the caller never sees it.
        try {
            // graphView is null until the first onCreateView of this class, and then the call does
            // nothing.
            if (WifiGraph5MiddleFragment.graphView != null) {

                // Create a blank bitmap of the given size
                Bitmap blankBitmap = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
                // OFFSETY is the baseline, 45 pixels above the bottom; the channel labels at
                // OFFSETY + 37 fall in that margin. HEIGHT has the same value, so the axis line is
                // horizontal.
                final int OFFSETY = displayHeight - 50 + 5;
                final int HEIGHT = displayHeight - 50 + 5;
                Canvas blankCanvas = new Canvas(blankBitmap);
                // The bitmap is handed to the view before it is drawn on. The invalidate at the
                // end of the drawing branch repaints it with the finished pixels, and the
                // transparent fill lets the themed view background show through.
                WifiGraph5MiddleFragment.graphView.setImageBitmap(blankBitmap);
                blankBitmap.eraseColor(Color.TRANSPARENT);

                if (axisPaint != null) {
                    WifiGraph5MiddleFragment.wifiDisabledView.setVisibility(View.INVISIBLE); // Hide
                    WifiGraph5MiddleFragment.graphView.setVisibility(View.VISIBLE); // Show

                    // Draw axis
                    blankCanvas.drawLine(displayWidth, OFFSETY, 0, HEIGHT, axisPaint); // x

                    // Draw Wi-Fi channels below the X axis
                    final int Y = 37; // Y position
                    String channel;
                    int frequencyMhz;
                    float textWidth;
                    // Each channel number is centred on frequencyToX of its key and drawn 37
                    // pixels below the baseline.
                    for (Integer frequency : channelMap.keySet()) {
                        frequencyMhz = frequency; // in MHz
                        channel = String.valueOf(channelMap.get(frequency));
                        textWidth = labelPaint.measureText(channel);
                        blankCanvas.drawText(channel, frequencyToX(frequencyMhz) - (textWidth / 2), OFFSETY + Y, labelPaint);
                    }

                    // Draw dB scales
                    final String[] dbLines = {"-90", "-80", "-70", "-60", "-50", "-40", "-30"};
                    // The seven labels sit 50 pixels from the right edge, label i at YOFFSET -
                    // DENOM * (i + 1). With OFFSETY 445 and DENOM 55, -90 lands at 390 and -30 at
                    // 60, the same rows signalToY gives those levels.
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
                        // Every result is logged and drawn with no band filtering here;
                        // frequencies outside 5490 to 5710 MHz map to X positions beyond the
                        // view's width.
                        ScanResult result = scanResults.get(j);

                        FileLogger.log("WifiGraph5MiddleFragment.refreshGraph", "5 GHz (Middle) " + String.valueOf(result.frequency));

                        // Default span is 20 MHz, the frequency plus or minus 10; with width 1100
                        // a result at 5500 MHz covers X 0 to 100.
                        int startFrequencyMhz = frequencyToX(result.frequency - 10);
                        int endFrequencyMhz = frequencyToX(result.frequency + 10);

                        // channelWidth and centerFreq0 exist only from API 23, so older devices
                        // and results that are not 40 MHz keep the 20 MHz span.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if(result.channelWidth == ScanResult.CHANNEL_WIDTH_40MHZ) {
                                if(result.frequency == result.centerFreq0) {
                                    // Center frequency is the primary frequency
                                    FileLogger.log("WifiGraph5MiddleFragment.refreshGraph", "5 GHz (Middle) " + String.valueOf(result.frequency) + " = " + String.valueOf(result.centerFreq0));
                                    startFrequencyMhz = frequencyToX(result.frequency - 10);
                                    // Primary equal to centerFreq0: the span runs from 10 below to
                                    // 30 above, so 5500 covers 5490 to 5530 MHz.
                                    endFrequencyMhz = frequencyToX(result.frequency + 20 + 10);
                                } else {
                                    FileLogger.log("WifiGraph5MiddleFragment.refreshGraph", "5 GHz (Middle) " + String.valueOf(result.frequency) + " != " + String.valueOf(result.centerFreq0));
                                    if (result.frequency > result.centerFreq0) {
                                        // Upper channel
                                        startFrequencyMhz = frequencyToX(result.centerFreq0 - 20);
                                        // Primary above centerFreq0: from 20 below the center to
                                        // 10 above the primary, so 5520 with center 5510 covers
                                        // 5490 to 5530 MHz.
                                        endFrequencyMhz = frequencyToX(result.frequency + 10);
                                    } else if (result.frequency < result.centerFreq0) {
                                        // Lower channel
                                        startFrequencyMhz = frequencyToX(result.frequency - 10);
                                        // Primary below centerFreq0: from 10 below the primary to
                                        // 20 above the center, so 5500 with center 5510 covers
                                        // 5490 to 5530 MHz.
                                        endFrequencyMhz = frequencyToX(result.centerFreq0 + 20);
                                    }
                                }
                            }
                        }

                        // Y coordinate
                        final int OFFSETY25 = signalToY(result.level, OFFSETY);

                        // The span is cut into quarters: the first and last become slopes and the
                        // middle half becomes the flat top at the signal level. Example: X 0 to
                        // 100 gives SEGSIZE 25 and a top from 25 to 75.
                        final int LINESIZE = (endFrequencyMhz - startFrequencyMhz);
                        final int LINESIZE25 = LINESIZE / 4;
                        final int SEGSIZE = LINESIZE25;

                        // X Coordinates
                        int startFrequencyMhz25 = startFrequencyMhz + SEGSIZE;
                        final int endFrequencyMhz25 = endFrequencyMhz - SEGSIZE;

                        // Slope 25%
                        blankCanvas.drawLine(startFrequencyMhz, OFFSETY, startFrequencyMhz25, OFFSETY25, labelPaint);
                        // Each path is closed down to the baseline, so drawPath with signalPaint,
                        // left at Paint's default fill style, shades the area under the outline.
                        // The drawLine calls with labelPaint draw the edges.
                        Path path25 = new Path();
                        path25.moveTo(startFrequencyMhz, OFFSETY);
                        path25.lineTo(startFrequencyMhz, OFFSETY);
                        path25.lineTo(startFrequencyMhz25, OFFSETY25);
                        path25.lineTo(startFrequencyMhz25, OFFSETY);
                        path25.lineTo(startFrequencyMhz, OFFSETY);

                        final float ssidWidth = labelPaint.measureText(String.valueOf(result.SSID));
                        // The SSID is centred over the flat top and drawn 5 pixels above it, so a
                        // weaker signal puts the name lower.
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

                    WifiGraph5MiddleFragment.graphView.invalidate();

                } else // if (axisPaint != null)
                {
                    // Wi-Fi is disabled
                    WifiGraph5MiddleFragment.wifiDisabledView.setVisibility(View.VISIBLE); // Show
                    // Reached only while axisPaint is null; the blank bitmap has already been set
                    // before the text view replaces the graph.
                    WifiGraph5MiddleFragment.graphView.setVisibility(View.INVISIBLE); // Hide
                }

            } // if (WifiGraph5MiddleFragment.graphView != null)
        } catch (Exception ex) {
            FileLogger.log("WifiGraph5MiddleFragment.refreshGraph ERROR:", ex.getMessage());
        }
    }


    /**
     * Runs super.f and then fills channelMap, which the label loop in refreshGraph iterates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize channel frequency map
        initChannelMap();
    }

}
