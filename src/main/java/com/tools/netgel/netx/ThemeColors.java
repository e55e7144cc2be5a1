/*
 * Holds the colours and drawable ids that every screen reads to theme its views. The values are
 * built once from the accent (0 Orange, 1 Pink, 2 Blue, 3 Teal, the order of the settings list)
 * and the style (0 light, 1 dark).
 */
package com.tools.netgel.netx;

import android.content.res.Resources;

public class ThemeColors {

    // Colours
    int backgroundColor;
    int textColor;
    int textColorMuted;
    int rowDividerColor;
    int iconTint;
    int colorHeader;
    int colorSelected;
    int colorFooter;
    int colorMenu;
    int colorPrimaryDark;
    int colorHighlight;

    // Drawable resource ids
    int backgroundResource;
    int dialogBackgroundResource;
    int addIconResource;
    int deleteIconResource;
    int checkIconResource;
    int toolIconResource;
    int configuredIconResource;
    int checkBoxResource;

    /**
     * ThemeColors::ThemeColors
     *
     * Builds the theme from an accent position and a style.
     *
     * @param resources     Resources holding the colours
     * @param accentIndex   0 Orange, 1 Pink, 2 Blue, 3 Teal
     * @param style         0 light, 1 dark
     */
    @SuppressWarnings("deprecation")
    ThemeColors(Resources resources, int accentIndex, int style) {
        int[][] accents = {
                {R.color.light_light_orange, R.color.light_orange, R.color.dark_orange, R.color.dark_dark_orange},
                {R.color.light_light_pink, R.color.light_pink, R.color.dark_pink, R.color.dark_dark_pink},
                {R.color.light_light_blue, R.color.light_blue, R.color.dark_blue, R.color.dark_dark_blue},
                {R.color.light_light_teal, R.color.light_teal, R.color.dark_teal, R.color.dark_dark_teal}};
        int[] accent = accents[(accentIndex >= 0 && accentIndex < accents.length) ? accentIndex : 0];

        textColor = resources.getColor(accent[2]);
        colorHeader = resources.getColor(android.R.color.black);
        colorHighlight = resources.getColor(accent[1]);
        colorSelected = resources.getColor(accent[1]);
        colorMenu = resources.getColor(accent[3]);
        colorPrimaryDark = resources.getColor(accent[3]);
        colorFooter = resources.getColor(accent[0]);

        addIconResource = R.drawable.add;
        deleteIconResource = R.drawable.delete;
        checkIconResource = R.drawable.check;
        toolIconResource = R.drawable.tool_start;
        configuredIconResource = R.drawable.configured;
        checkBoxResource = R.drawable.checkbox;

        if (style == 1) {
            backgroundColor = resources.getColor(R.color.dark_background);
            textColorMuted = resources.getColor(R.color.dark_text_muted);
            rowDividerColor = resources.getColor(R.color.dark_divider);
            iconTint = resources.getColor(R.color.dark_icon);
            backgroundResource = R.drawable.row_dark;
            dialogBackgroundResource = R.drawable.dialog_dark;
        } else {
            backgroundColor = resources.getColor(R.color.light_background);
            textColorMuted = resources.getColor(R.color.light_text_muted);
            rowDividerColor = resources.getColor(R.color.light_divider);
            iconTint = resources.getColor(R.color.light_icon);
            backgroundResource = R.drawable.row_light;
            dialogBackgroundResource = R.drawable.dialog_light;
        }
    }
}
