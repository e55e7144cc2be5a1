/*
 * Draws a 2.4 GHz Wi-Fi channel graph in which each scan result becomes a translucent trapezoid.
 * Its horizontal extent comes from the result's frequency and channel width, and its height comes
 * from the signal level. Method onCreateView inflates the layout, caches the views in static fields and
 * registers a one-shot layout listener that builds the four paints, while onCreate fills the
 * frequency-to-channel map. drawGraph reads all of that shared static state, so onCreate must have run
 * first. drawGraph only draws once the listener has created the paints; before that it shows the
 * text view in place of the graph.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

public class WifiGraph24Fragment extends Fragment {

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of this fragment.
     */
    public static WifiGraph24Fragment newInstance() {
        return new WifiGraph24Fragment();
    }

    private ThemeColors colorTheme;
    /**
     * Keyed by centre frequency in MHz in a TreeMap, so drawGraph walks the channels in ascending
     * frequency order. The map is static, so every instance shares whatever the latest onCreate call
     * rebuilt.
     */
    private static Map<Integer, Integer> channelByFrequency;

    /**
     * Held statically so that drawGraph and frequencyToX reach the views stored by the most recent
     * onCreateView call; a later onCreateView call on any instance replaces them.
     */
    @SuppressLint("StaticFieldLeak")
    private static CustomImageViewWithZoom graphView;
    @SuppressLint("StaticFieldLeak")
    private static TextView wifiDisabledText;

    /**
     * All four paints stay null until the layout listener in onCreateView runs; drawGraph tests only
     * baselinePaint to decide whether they exist.
     */
    private static Paint outlinePaint;
    private static Paint fillPaint;
    private static Paint scalePaint;
    private static Paint baselinePaint;

    /**
     * Maps the centre frequencies 2412..2472 MHz, spaced 5 MHz apart, to channels 1..13.
     */
    private void initChannelMap() {
        channelByFrequency = new TreeMap<>();
        channelByFrequency.put(2412, 01);
        channelByFrequency.put(2417, 02);
        channelByFrequency.put(2422, 03);
        channelByFrequency.put(2427, 04);
        channelByFrequency.put(2432, 05);
        channelByFrequency.put(2437, 06);
        channelByFrequency.put(2442, 07);
        channelByFrequency.put(2447, 8);
        channelByFrequency.put(2452, 9);
        channelByFrequency.put(2457, 10);
        channelByFrequency.put(2462, 11);
        channelByFrequency.put(2467, 12);
        channelByFrequency.put(2472, 13);
    }

    /**
     * Converts a dBm level to a canvas y, where height is the baseline. Each 10 dB step is one
     * eighth of height, and -20 dBm sits at the top. Example: height 400 gives margin 50, so -30
     * dBm yields 0 + 5.0 * 10 = 50 and -90 dBm yields 350, matching the scale labels that
     * drawGraph places at baseline minus k margins. Levels below -100 dBm land under the baseline.
     */
    private int levelToY(int level, int height) {
        int margin = height / 8;
        return (int)(height - 8 * margin + margin / 10.0 * (-level - 20));
    }
    /**
     * Maps the 2402..2482 MHz span linearly onto the view's laid-out width, not the width passed
     * to drawGraph. Example: width 800 puts channel 1 (2412) at x 100 and channel 13 (2472) at x
     * 700. It returns 0 while the view has no width yet.
     */
    private int frequencyToX(int frequency) {
        int offset = frequency - 2402;
        return offset * graphView.getWidth() / 80;
    }

    /**
     * Converts size in the given unit to whole pixels using the system display metrics, and the
     * cast truncates. Example: at a scaled density of 1.5, 10 sp gives 15 and 9 sp gives 13.
     */
    public int toPixels(int unit, float size) {
        return (int) TypedValue.applyDimension(unit, size, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Inflates the graph layout, applies the theme colours and stores the views in the static
     * fields. The paints are built later, in the layout listener, so drawGraph skips drawing until
     * the view's first layout pass has happened.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wifi_graph, container, false);

        colorTheme = NetXApp.getInstance(view.getContext()).getThemeColors();

        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linearLayoutMain);
        linearLayout.setBackgroundColor(colorTheme.backgroundColor);

        wifiDisabledText = (TextView)view.findViewById(R.id.textViewWifiEnable);
        wifiDisabledText.setBackgroundColor(colorTheme.backgroundColor);
        wifiDisabledText.setTextColor(colorTheme.textColorMuted);
        wifiDisabledText.setAlpha(0.38f);

        graphView = (CustomImageViewWithZoom)view.findViewById(R.id.imageViewWifiGraph);
        graphView.setBackgroundColor(colorTheme.backgroundColor);
        graphView.enableZoom();

        // The listener fires after layout and removes itself first, so the paints are built only
        // once per registration.
        ViewTreeObserver vto = graphView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                graphView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                fillPaint = new Paint();
                fillPaint.setColor(colorTheme.textColor);
                fillPaint.setStrokeWidth(5);
                fillPaint.setAlpha(50);
                baselinePaint = new Paint();
                baselinePaint.setColor(colorTheme.textColorMuted);
                baselinePaint.setStrokeWidth(1);
                outlinePaint = new Paint();
                outlinePaint.setColor(colorTheme.textColor);
                // Channel and SSID labels use 10 sp text, and the scale labels use 8 sp.
                outlinePaint.setTextSize(toPixels(TypedValue.COMPLEX_UNIT_SP, 10));
                outlinePaint.setFakeBoldText(true);
                scalePaint = new Paint();
                scalePaint.setColor(colorTheme.textColorMuted);
                scalePaint.setTextSize(toPixels(TypedValue.COMPLEX_UNIT_SP, 8));
                scalePaint.setFakeBoldText(true);
            }
        });

        return view;
    }

    /**
     * Redraws the whole graph into a fresh width x height bitmap on each call. The baseline sits
     * 45 px above the bottom, leaving room for the channel numbers drawn 37 px below it. Any
     * exception, including the one Bitmap.createBitmap throws for a zero or negative size, is
     * caught and logged, so nothing reaches the caller.
     */
    public void drawGraph(ArrayList<ScanResult> wifiList, final int width, final int height) {
        try {
            if (graphView != null) {
                final int heightOffset = 50;
                final int bitMapOffset = 5;
                //create Bitmap of appropriate width and height
                Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // This is the baseline y shared by every shape; with height 500 it is 455.
                int y = height - heightOffset + bitMapOffset;
                int xWidth = width;
                int yWidth = height - heightOffset + bitMapOffset;

                //set myBitmap to tempImage to show the canvas coordinates...
                Canvas tempCanvas = new Canvas(myBitmap);
                // The bitmap is attached before drawing and filled with transparent pixels, so the
                // view's background colour shows through. The invalidate call at the end makes the
                // view redraw the finished picture.
                graphView.setImageBitmap(myBitmap);
                myBitmap.eraseColor(0x00000000);
                // baselinePaint is null until the layout listener has run; in that case the text
                // view is shown and the graph hidden.
                if (baselinePaint != null) {
                    wifiDisabledText.setVisibility(View.INVISIBLE);
                    graphView.setVisibility(View.VISIBLE);
                    tempCanvas.drawLine(xWidth, y, 0, yWidth, baselinePaint);
                    for (Integer frequency : channelByFrequency.keySet()) {
                        Integer channel = channelByFrequency.get(frequency);
                        // Only the odd channels 1, 3, ..., 13 are labelled, each centred under its
                        // frequency.
                        if (channel % 2 != 0) {
                            float textWidth = outlinePaint.measureText(String.valueOf(channel));
                            tempCanvas.drawText(String.valueOf(channel), frequencyToX(frequency) - textWidth / 2, y + 37, outlinePaint);
                        }
                    }
                    // margin is one eighth of the baseline height per 10 dB, the same step
                    // levelToY uses, so the -90..-30 labels line up with the trapezoid heights.
                    // The labels are drawn 50 px in from the right edge.
                    int margin = y / 8;
                    tempCanvas.drawText(String.valueOf(-90), width - 50, y - margin, scalePaint);
                    tempCanvas.drawText(String.valueOf(-80), width - 50, y - 2 * margin, scalePaint);
                    tempCanvas.drawText(String.valueOf(-70), width - 50, y - 3 * margin, scalePaint);
                    tempCanvas.drawText(String.valueOf(-60), width - 50, y - 4 * margin, scalePaint);
                    tempCanvas.drawText(String.valueOf(-50), width - 50, y - 5 * margin, scalePaint);
                    tempCanvas.drawText(String.valueOf(-40), width - 50, y - 6 * margin, scalePaint);
                    tempCanvas.drawText(String.valueOf(-30), width - 50, y - 7 * margin, scalePaint);

                    // Results are drawn in list order, each as a trapezoid spanning its channel
                    // bandwidth, so later results paint over earlier ones.
                    for (int i = 0; i < wifiList.size(); i++) {
                        ScanResult result = wifiList.get(i);

                        FileLogger.log("WifiGraph24Fragment.refreshGraph", "2.4 GHz " + result.frequency);

                        // The default span is 20 MHz, the centre frequency plus or minus 10.
                        int x1 = frequencyToX(result.frequency - 10);
                        int x2 = frequencyToX(result.frequency + 10);

                        // From API 23, 40 MHz results widen the span to cover both the primary
                        // frequency and centerFreq0. Example: frequency 2412 with centerFreq0 2422
                        // takes the last branch and spans 2402..2442, which is x 0..400 at width
                        // 800. When the two values are equal, the span runs from frequency-10 to
                        // frequency+30.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (result.channelWidth == ScanResult.CHANNEL_WIDTH_40MHZ) {
                                if (result.frequency == result.centerFreq0) {
                                    FileLogger.log("WifiGraph24Fragment.refreshGraph", "2.4 GHz " + result.frequency + " = " + result.centerFreq0);
                                    x1 = frequencyToX(result.frequency - 10);
                                    x2 = frequencyToX(result.frequency + 20 + 10);
                                } else {
                                    FileLogger.log("WifiGraph24Fragment.refreshGraph", "2.4 GHz " + result.frequency + " != " + result.centerFreq0);
                                    if (result.frequency > result.centerFreq0) {
                                        x1 = frequencyToX(result.centerFreq0 - 20);
                                        x2 = frequencyToX(result.frequency + 10);
                                    } else if (result.frequency < result.centerFreq0) {
                                        x1 = frequencyToX(result.frequency - 10);
                                        x2 = frequencyToX(result.centerFreq0 + 20);
                                    }
                                }
                            }
                        }

                        // x1h and x2h pull the top edge in by a quarter of the span on each side.
                        // Example: 2437 MHz at width 800 gives x1 250, x2 450, x1h 300 and x2h
                        // 400.
                        int h = levelToY(result.level, y);
                        int x1h = x1 + (x2 - x1) / 4;
                        int x2h = x2 - (x2 - x1) / 4;
                        // left side
                        tempCanvas.drawLine(x1, y, x1h, h, outlinePaint);
                        // The left triangle, top rectangle and right triangle are separate paths.
                        // They are filled after the outline lines and the label, using fillPaint
                        // at alpha 50, so overlapping networks build up darker areas.
                        Path path = new Path();
                        path.moveTo(x1, y);
                        // used for first point
                        path.lineTo(x1, y);
                        path.lineTo(x1h, h);
                        path.lineTo(x1h, y);
                        path.lineTo(x1, y);
                        // The SSID is centred over the top edge and drawn 5 px above it.
                        float textWidth = outlinePaint.measureText(String.valueOf(result.SSID));
                        tempCanvas.drawText(result.SSID, x1h + (x2h - x1h) / 2 - textWidth / 2, h - 5, outlinePaint);
                        // top
                        tempCanvas.drawLine(x1h, h, x2h, h, outlinePaint);
                        Path path1 = new Path();
                        path1.moveTo(x1h, h);
                        // used for first point
                        path1.lineTo(x1h, h);
                        path1.lineTo(x2h, h);
                        path1.lineTo(x2h, y);
                        path1.lineTo(x1h, y);
                        // right side
                        tempCanvas.drawLine(x2h, h, x2, y, outlinePaint);
                        Path path2 = new Path();
                        path2.moveTo(x2h, h);
                        // used for first point
                        path2.lineTo(x2h, h);
                        path2.lineTo(x2, y);
                        path2.lineTo(x2, y);
                        path2.lineTo(x2h, y);
                        tempCanvas.drawPath(path, fillPaint);
                        tempCanvas.drawPath(path1, fillPaint);
                        tempCanvas.drawPath(path2, fillPaint);
                    }

                    graphView.invalidate();
                } else {
                    wifiDisabledText.setVisibility(View.VISIBLE);
                    graphView.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            // The error is printed and also written to the file log under the method tag.
            e.printStackTrace();
            FileLogger.log("WifiGraph24Fragment.refreshGraph ERROR:", e.getMessage());
        }
    }

    /**
     * Calls the superclass onCreate and then builds the channel map that drawGraph iterates; drawGraph
     * depends on this having run first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initChannelMap();
    }
}
