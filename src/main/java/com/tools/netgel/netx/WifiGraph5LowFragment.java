/*
 * Draws the lower 5 GHz band (channels 36..64) as a Wi-Fi graph. Each scan result becomes a
 * translucent trapezoid, placed by frequency and channel width and raised by signal level. Method
 * onCreateView inflates the layout, stores the views in static fields and registers a one-shot layout
 * listener that creates the paints, while onCreate builds the frequency-to-channel map. drawGraph relies
 * on all of this shared static state: onCreate must have run, and until the listener has made the paints
 * it shows the text view instead of drawing.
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

public class WifiGraph5LowFragment extends Fragment {

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of this fragment.
     */
    public static WifiGraph5LowFragment newInstance() {
        return new WifiGraph5LowFragment();
    }

    private ThemeColors colorTheme;
    /**
     * Sorted by frequency in MHz, so drawGraph labels the channels left to right. One static map
     * serves all instances and is rebuilt by each onCreate call.
     */
    private static Map<Integer, Integer> channelByFrequency;

    /**
     * Static, so drawGraph and frequencyToX use whichever views the most recent onCreateView call stored.
     */
    @SuppressLint("StaticFieldLeak")
    private static CustomImageViewWithZoom graphView;
    @SuppressLint("StaticFieldLeak")
    private static TextView wifiDisabledText;

    /**
     * Created only in the layout listener. Until then all four are null, and drawGraph, which
     * checks baselinePaint, skips drawing.
     */
    private static Paint outlinePaint;
    private static Paint fillPaint;
    private static Paint scalePaint;
    private static Paint baselinePaint;

    /**
     * Covers channels 36 to 64 at their centre frequencies 5180..5320 MHz, spaced 20 MHz apart.
     */
    private void initChannelMap() {
        channelByFrequency = new TreeMap<>();
        channelByFrequency.put(5180, 36);
        channelByFrequency.put(5200, 40);
        channelByFrequency.put(5220, 44);
        channelByFrequency.put(5240, 48);
        channelByFrequency.put(5260, 52);
        channelByFrequency.put(5280, 56);
        channelByFrequency.put(5300, 60);
        channelByFrequency.put(5320, 64);
    }

    /**
     * Turns a dBm level into y, with height as the baseline. Each 10 dB step is height/8, and -20
     * dBm sits at the top. Example: height 320 gives margin 40, so -50 dBm gives 4.0 * 30 = 120,
     * the same y as the -50 scale label at 320 - 5 * 40. Anything under -100 dBm falls below the
     * baseline.
     */
    private int levelToY(int level, int height) {
        int margin = height / 8;
        return (int)(height - 8 * margin + margin / 10.0 * (-level - 20));
    }
    /**
     * Maps 5170..5330 MHz, 160 MHz in all, onto the view's laid-out width. Example: width 800
     * places channel 36 (5180) at x 50 and channel 64 (5320) at x 750. Beyond 5330 MHz the x value
     * runs past the right edge.
     */
    private int frequencyToX(int frequency) {
        int offset = frequency - 5170;
        return offset * graphView.getWidth() / 160;
    }

    /**
     * Converts size in unit to pixels from the system display metrics and truncates toward zero;
     * for example, 8 sp at a scaled density of 2.0 becomes 16.
     */
    public int toPixels(int unit, float size) {
        return (int) TypedValue.applyDimension(unit, size, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Inflates the graph layout and applies the theme. Drawing waits for the layout listener,
     * which is the only place the paints are created.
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

        ViewTreeObserver vto = graphView.getViewTreeObserver();
        // Runs after the next layout pass and unregisters itself straight away, so the paints are
        // made once for this registration.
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
     * Rebuilds the graph from scratch into a new width x height bitmap on every call. The baseline
     * is 45 px above the bottom, and the channel numbers go 37 px below it. Exceptions, such as a
     * zero width or height rejected by Bitmap.createBitmap, are caught and only logged.
     */
    public void drawGraph(ArrayList<ScanResult> wifiList, final int width, final int height) {
        try {
            if (graphView != null) {
                final int heightOffset = 50;
                final int bitMapOffset = 5;
                //create Bitmap of appropriate width and height
                Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                int y = height - heightOffset + bitMapOffset;
                int xWidth = width;
                int yWidth = height - heightOffset + bitMapOffset;

                //set myBitmap to tempImage to show the canvas coordinates...
                Canvas tempCanvas = new Canvas(myBitmap);
                // The bitmap is attached first, cleared to transparent so the themed background
                // shows, and then drawn into. The invalidate call at the end repaints the view
                // with the result.
                graphView.setImageBitmap(myBitmap);
                myBitmap.eraseColor(0x00000000);
                // Null paints mean the layout listener has not run yet, so the text view is shown
                // and the graph hidden.
                if (baselinePaint != null) {
                    wifiDisabledText.setVisibility(View.INVISIBLE);
                    graphView.setVisibility(View.VISIBLE);
                    tempCanvas.drawLine(xWidth, y, 0, yWidth, baselinePaint);
                    // Every channel from 36 through 64 gets a label centred on its frequency.
                    for (Integer frequency : channelByFrequency.keySet()) {
                        Integer channel = channelByFrequency.get(frequency);
                        float textWidth = outlinePaint.measureText(String.valueOf(channel));
                        tempCanvas.drawText(String.valueOf(channel), frequencyToX(frequency) - textWidth / 2, y + 37, outlinePaint);
                    }
                    // margin equals the step levelToY uses, so the labels from -90 at y - margin
                    // up to -30 at y - 7 * margin line up with the trapezoid tops. Their x is
                    // fixed 50 px from the right edge.
                    int margin = y / 8;
                    tempCanvas.drawText(String.valueOf(-90), width - 50, y - margin, scalePaint);
                    tempCanvas.drawText(String.valueOf(-80), width - 50, y - 2 * margin, scalePaint);
                    tempCanvas.drawText(String.valueOf(-70), width - 50, y - 3 * margin, scalePaint);
                    tempCanvas.drawText(String.valueOf(-60), width - 50, y - 4 * margin, scalePaint);
                    tempCanvas.drawText(String.valueOf(-50), width - 50, y - 5 * margin, scalePaint);
                    tempCanvas.drawText(String.valueOf(-40), width - 50, y - 6 * margin, scalePaint);
                    tempCanvas.drawText(String.valueOf(-30), width - 50, y - 7 * margin, scalePaint);

                    // Results are drawn in list order, and overlapping translucent fills stack, so
                    // later networks show on top of earlier ones.
                    for (int i = 0; i < wifiList.size(); i++) {
                        ScanResult result = wifiList.get(i);

                        FileLogger.log("WifiGraph5LowFragment.refreshGraph", "5 GHz (Low) " + result.frequency);

                        // Starts from a 20 MHz channel, the frequency minus and plus 10.
                        int x1 = frequencyToX(result.frequency - 10);
                        int x2 = frequencyToX(result.frequency + 10);

                        // From API 23, where channelWidth and centerFreq0 are available, a 40 MHz
                        // result is stretched over both 20 MHz halves. Example: frequency 5200
                        // with centerFreq0 5190 takes the greater-than branch and spans
                        // 5170..5210, which is x 0..200 at width 800. When the two values are
                        // equal, the span extends up to frequency + 30.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (result.channelWidth == ScanResult.CHANNEL_WIDTH_40MHZ) {
                                if (result.frequency == result.centerFreq0) {
                                    FileLogger.log("WifiGraph5LowFragment.refreshGraph", "5 GHz (Low) " + result.frequency + " = " + result.centerFreq0);
                                    x1 = frequencyToX(result.frequency - 10);
                                    x2 = frequencyToX(result.frequency + 20 + 10);
                                } else {
                                    FileLogger.log("WifiGraph5LowFragment.refreshGraph", "5 GHz (Low) " + result.frequency + " != " + result.centerFreq0);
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

                        // The top edge is inset by a quarter of the span on each side. Example:
                        // 5240 MHz at width 800 gives x1 300, x2 400, x1h 325 and x2h 375.
                        int h = levelToY(result.level, y);
                        int x1h = x1 + (x2 - x1) / 4;
                        int x2h = x2 - (x2 - x1) / 4;
                        // left side
                        tempCanvas.drawLine(x1, y, x1h, h, outlinePaint);
                        // The left triangle, middle rectangle and right triangle are separate
                        // paths. They are filled together after the outline and the SSID, so the
                        // translucent fill covers the whole trapezoid.
                        Path path = new Path();
                        path.moveTo(x1, y);
                        // used for first point
                        path.lineTo(x1, y);
                        path.lineTo(x1h, h);
                        path.lineTo(x1h, y);
                        path.lineTo(x1, y);
                        // The SSID is centred on the midpoint of the top edge, 5 px above it.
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
            // Caught exceptions are only written to the file log under the method tag; nothing is
            // rethrown.
            FileLogger.log("WifiGraph5LowFragment.refreshGraph ERROR:", e.getMessage());
        }
    }

    /**
     * Calls the superclass onCreate and then fills channelByFrequency, which drawGraph iterates and so
     * needs populated first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initChannelMap();
    }
}
