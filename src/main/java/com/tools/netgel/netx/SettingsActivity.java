/*
 * Builds the settings screen and runs its actions. It colors every row from themeColors and
 * fills three spinners (language, accent theme and light/dark style) from TreeMaps through small
 * BaseAdapters. It also shows the stored scan interval and two toggles. Spinner choices are only
 * held in languageCode, themeId and styleId, and they reach the database only when the restart
 * dialog is confirmed. Leaving the screen, by the back arrow or the back key, goes through
 * handleBack, which saves the interval, starts or stops NetworkMonitorService, and then either
 * finishes or asks for a restart.
 */
package com.tools.netgel.netx;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The public methods that take a single View (AboutActivity, EditPorts, PrivacyPolicy, RateApp,
 * SendMail) are not called from this class itself. They keep the public void name(View) shape that
 * Android's android:onClick attribute requires.
 */
public class SettingsActivity extends BaseFragmentActivity {

    /**
     * Pending accent choice, stored as a spinner position. It is loaded from
     * databaseHelper.getTheme() in initThemes and changed by theme row clicks. handleBack compares
     * it with netXApp.getAccentIndex(), and it is written only by the restart dialog's restart
     * button.
     */
    private Integer themeId;

    /**
     * Pending style choice: 0 for light and 1 for dark, matching the keys used in initStyles. It
     * starts from netXApp.getThemeStyle().
     */
    private Integer styleId;

    /**
     * Pending language tag such as "de-DE". It starts as netXApp.getLanguageTag() and is replaced
     * whenever a language row is clicked.
     */
    private String languageCode;

    /**
     * The spinners are fields because the adapters' row click handlers must select positions on
     * them and open or close their lists.
     */
    private CustomSpinnerWithClick languageSpinner;

    private CustomSpinnerWithClick themeSpinner;

    private CustomSpinnerWithClick styleSpinner;

    /**
     * Read back only in handleBack, so a typed interval is saved when the screen is left, not on
     * each edit.
     */
    private EditText wifiScanField;

    /**
     * Builds the twenty-entry language list, attaches it to the language spinner and preselects
     * the row whose tag matches the current language. The map keys double as spinner positions,
     * because a TreeMap iterates Integer keys in ascending order: key 9 (it-IT) becomes row 9. The
     * switch below must use the same numbers for each tag.
     */
    private void initLanguages() {
        Map<Integer, Language> languages = new TreeMap<>();
        languages.put(0, new Language(R.drawable.flag_ar, "ar", getResources().getString(R.string.arabic)));
        languages.put(1, new Language(R.drawable.flag_cs_cz, "cs-CZ", getResources().getString(R.string.czech)));
        languages.put(2, new Language(R.drawable.flag_de_de, "de-DE", getResources().getString(R.string.german)));
        languages.put(3, new Language(R.drawable.flag_el_gr, "el-GR", getResources().getString(R.string.greek)));
        languages.put(4, new Language(R.drawable.flag_en_gb, "en-GB", getResources().getString(R.string.english_gb)));
        languages.put(5, new Language(R.drawable.flag_en_us, "en-US", getResources().getString(R.string.english_us)));
        languages.put(6, new Language(R.drawable.flag_es_es, "es-ES", getResources().getString(R.string.spanish)));
        languages.put(7, new Language(R.drawable.flag_fr_fr, "fr-FR", getResources().getString(R.string.french)));
        languages.put(8, new Language(R.drawable.flag_hu_hu, "hu-HU", getResources().getString(R.string.hungarian)));
        languages.put(9, new Language(R.drawable.flag_it_it, "it-IT", getResources().getString(R.string.italian)));
        languages.put(10, new Language(R.drawable.flag_nl_nl, "nl-NL", getResources().getString(R.string.dutch)));
        languages.put(11, new Language(R.drawable.flag_pl_pl, "pl-PL", getResources().getString(R.string.polish)));
        languages.put(12, new Language(R.drawable.flag_pt_br, "pt-BR", getResources().getString(R.string.portuguese)));
        languages.put(13, new Language(R.drawable.flag_ru_ru, "ru-RU", getResources().getString(R.string.russian)));
        languages.put(14, new Language(R.drawable.flag_sk_sk, "sk-SK", getResources().getString(R.string.slovak)));
        languages.put(15, new Language(R.drawable.flag_tr_tr, "tr-TR", getResources().getString(R.string.turkish)));
        languages.put(16, new Language(R.drawable.flag_uk_ua, "uk-UA", getResources().getString(R.string.ukrainian)));
        languages.put(17, new Language(R.drawable.flag_vi_vn, "vi-VN", getResources().getString(R.string.vietnamese)));
        languages.put(18, new Language(R.drawable.flag_zh_cn, "zh-CN", getResources().getString(R.string.chinese_simplified)));
        languages.put(19, new Language(R.drawable.flag_zh_tw, "zh-TW", getResources().getString(R.string.chinese_traditional)));
        try {
            LanguageAdapter languageAdapter = new LanguageAdapter(this, R.layout.language, languages);
            languageSpinner = findViewById(R.id.spinnerLanguage);
            languageSpinner.setAdapter(languageAdapter);
            languageSpinner.getBackground().setColorFilter(themeColors.colorPrimaryDark, PorterDuff.Mode.SRC_ATOP);

            // The constructor already copied the map's entries. Clearing first keeps each language
            // once; calling addItems alone would list all twenty twice.
            languageAdapter.clearItems();
            languageAdapter.addItems(languages);
            languageAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.log("SettingsActivity.languages", e.getMessage());
        }
        languageCode = netXApp.getLanguageTag();
        // Maps the current tag back to its map key. Any tag not in the list falls to the default
        // and selects row 4, en-GB; for example, a stored "ja-JP" would show en-GB.
        switch (languageCode) {
            case "ar":
                languageSpinner.setSelection(0);
                break;
            case "cs-CZ":
                languageSpinner.setSelection(1);
                break;
            case "de-DE":
                languageSpinner.setSelection(2);
                break;
            case "el-GR":
                languageSpinner.setSelection(3);
                break;
            case "en-GB":
                languageSpinner.setSelection(4);
                break;
            case "en-US":
                languageSpinner.setSelection(5);
                break;
            case "es-ES":
                languageSpinner.setSelection(6);
                break;
            case "fr-FR":
                languageSpinner.setSelection(7);
                break;
            case "hu-HU":
                languageSpinner.setSelection(8);
                break;
            case "it-IT":
                languageSpinner.setSelection(9);
                break;
            case "nl-NL":
                languageSpinner.setSelection(10);
                break;
            case "pl-PL":
                languageSpinner.setSelection(11);
                break;
            case "pt-BR":
                languageSpinner.setSelection(12);
                break;
            case "ru-RU":
                languageSpinner.setSelection(13);
                break;
            case "sk-SK":
                languageSpinner.setSelection(14);
                break;
            case "tr-TR":
                languageSpinner.setSelection(15);
                break;
            case "uk-UA":
                languageSpinner.setSelection(16);
                break;
            case "vi-VN":
                languageSpinner.setSelection(17);
                break;
            case "zh-CN":
                languageSpinner.setSelection(18);
                break;
            case "zh-TW":
                languageSpinner.setSelection(19);
                break;
            default:
                languageSpinner.setSelection(4);
                break;
        }
    }

    /**
     * Backs the language spinner with a list of map entries, where a row's position is its index
     * in items. Every row reports id 0 from getItemId, so rows can only be told apart by position.
     */
    private class LanguageAdapter extends BaseAdapter {
        private Context context;
        private int layoutResId;
        /**
         * Entries rather than bare values keep each key paired with its Language. Their order is
         * whatever the source map's entrySet yields.
         */
        private ArrayList<Map.Entry<Integer, Language>> items;

        LanguageAdapter(Context context, int layoutResId, Map<Integer, Language> languages) {
            super();
            this.context = context;
            this.layoutResId = layoutResId;
            this.items = new ArrayList<>();
            this.items.addAll(languages.entrySet());
        }

        public Map.Entry<Integer, Language> getEntry(int position) {
            return items.get(position);
        }

        public void clearItems() {
            this.items.clear();
        }

        /**
         * Appends without removing anything, so two calls in a row duplicate every row; pair it
         * with clearItems.
         */
        public void addItems(Map<Integer, Language> languages) {
            this.items.addAll(languages.entrySet());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycles rows through a holder stored as the row's tag. A new row is inflated and its
         * child views looked up once, while a reused convertView gets its holder back from getTag.
         * Every call rebinds all fields and replaces the click listener, since a recycled row may
         * have shown a different position before.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LanguageViewHolder holder;
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
                holder = new LanguageViewHolder();
                holder.flagView = convertView.findViewById(R.id.imageViewCountry);
                holder.nameView = convertView.findViewById(R.id.textViewLanguageName);
                holder.codeView = convertView.findViewById(R.id.textViewLanguageCode);
                holder.positionView = convertView.findViewById(R.id.textViewLanguagePosition);
                holder.layoutView = convertView.findViewById(R.id.linearLayoutLanguage);
                convertView.setTag(holder);
            } else {
                holder = (LanguageViewHolder) convertView.getTag();
            }

            // The entry is final so the click listener below can capture it.
            final Map.Entry<Integer, Language> entry = getEntry(position);
            holder.flagView.setImageResource(entry.getValue().flagResId);
            holder.nameView.setText(entry.getValue().languageName);
            holder.nameView.setTextColor(themeColors.textColorMuted);
            holder.codeView.setText(entry.getValue().languageCode);
            // Shows the row index as text; for example, the it-IT row displays "9".
            holder.positionView.setText(String.valueOf(position));
            holder.layoutView.setBackgroundColor(themeColors.backgroundColor);
            // A click changes only the pending languageCode and the spinner selection. Nothing is
            // saved until the restart dialog's restart button.
            holder.layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    languageCode = entry.getValue().languageCode;
                    languageSpinner.setSelection(position);
                    // If the spinner reports it has not yet been opened, performClick opens its
                    // list. Otherwise the list is closed through hideSpinnerDropDown, so the same
                    // tap either opens or dismisses the drop-down.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!languageSpinner.hasBeenOpened()) {
                                languageSpinner.performClick();
                            } else {
                                hideSpinnerDropDown(languageSpinner);
                            }
                        }
                    });
                }
            });
            return convertView;
        }

        /**
         * Caches a row's child views so findViewById runs once per inflated row instead of on
         * every bind.
         */
        class LanguageViewHolder {
            ImageView flagView;
            TextView nameView;
            TextView codeView;
            TextView positionView;
            LinearLayout layoutView;
        }
    }

    /**
     * One selectable language: its flag drawable, the tag later passed to modifyLanguage, and its
     * localized display name.
     */
    private class Language {
        int flagResId;
        String languageCode;
        String languageName;

        Language(int flagResId, String languageCode, String languageName) {
            this.flagResId = flagResId;
            this.languageCode = languageCode;
            this.languageName = languageName;
        }
    }

    /**
     * Fills the theme spinner with four accent palettes and selects the stored one. The saved
     * theme number is used directly as a spinner position. It therefore has to match where each
     * palette lands in the TreeMap, which orders ThemeColor keys by their natural ordering rather
     * than by insertion order.
     */
    private void initThemes() {
        TextView themeTextView = findViewById(R.id.textViewTheme);
        themeTextView.setText(getResources().getString(R.string.theme));
        themeTextView.setTextColor(themeColors.textColorMuted);
        TextView themeDetailsTextView = findViewById(R.id.textViewThemeDetails);
        themeDetailsTextView.setTextColor(themeColors.textColorMuted);

        Map<ThemeColor, Theme> themes = new TreeMap<>();

        // Theme takes its four colors lightest first, and every palette below passes them in that
        // same order.
        themes.put(ThemeColor.Orange, new Theme(
                getResources().getColor(R.color.light_light_orange),
                getResources().getColor(R.color.light_orange),
                getResources().getColor(R.color.dark_orange),
                getResources().getColor(R.color.dark_dark_orange), ThemeColor.Orange));
        themes.put(ThemeColor.Pink, new Theme(
                getResources().getColor(R.color.light_light_pink),
                getResources().getColor(R.color.light_pink),
                getResources().getColor(R.color.dark_pink),
                getResources().getColor(R.color.dark_dark_pink), ThemeColor.Pink));
        themes.put(ThemeColor.Blue, new Theme(
                getResources().getColor(R.color.light_light_blue),
                getResources().getColor(R.color.light_blue),
                getResources().getColor(R.color.dark_blue),
                getResources().getColor(R.color.dark_dark_blue), ThemeColor.Blue));
        themes.put(ThemeColor.Teal, new Theme(
                getResources().getColor(R.color.light_light_teal),
                getResources().getColor(R.color.light_teal),
                getResources().getColor(R.color.dark_teal),
                getResources().getColor(R.color.dark_dark_teal), ThemeColor.Teal));
        try {
            ThemeAdapter themeAdapter = new ThemeAdapter(this, R.layout.theme, themes);
            themeSpinner = findViewById(R.id.spinnerTheme);
            themeSpinner.setAdapter(themeAdapter);
            themeSpinner.getBackground().setColorFilter(themeColors.colorPrimaryDark, PorterDuff.Mode.SRC_ATOP);

            themeAdapter.clearItems();
            themeAdapter.addItems(themes);
            themeAdapter.notifyDataSetChanged();
            // Loaded inside the try block, so if an earlier step throws, themeId stays null.
            // handleBack's comparison can then fail and fall into its catch, which shows the
            // restart dialog.
            themeId = databaseHelper.getTheme();
            themeSpinner.setSelection(themeId);
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.log("SettingsActivity.themes", e.getMessage());
        }
    }

    /**
     * Same entry-list adapter pattern as LanguageAdapter, keyed by ThemeColor. Each row paints
     * four color swatches from one palette.
     */
    private class ThemeAdapter extends BaseAdapter {
        private Context context;
        private int layoutResId;
        private ArrayList<Map.Entry<ThemeColor, Theme>> items;

        ThemeAdapter(Context context, int layoutResId, Map<ThemeColor, Theme> themes) {
            super();
            this.context = context;
            this.layoutResId = layoutResId;
            this.items = new ArrayList<>();
            this.items.addAll(themes.entrySet());
        }

        public Map.Entry<ThemeColor, Theme> getEntry(int position) {
            return items.get(position);
        }

        public void clearItems() {
            this.items.clear();
        }

        public void addItems(Map<ThemeColor, Theme> themes) {
            this.items.addAll(themes.entrySet());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Swatches are painted darkest first (darkDark, dark, light, lightLight), the reverse of
         * the Theme constructor's argument order.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ThemeViewHolder holder;
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
                holder = new ThemeViewHolder();
                holder.darkDarkView = convertView.findViewById(R.id.imageViewDarkDark);
                holder.darkView = convertView.findViewById(R.id.imageViewDark);
                holder.lightView = convertView.findViewById(R.id.imageViewLight);
                holder.lightLightView = convertView.findViewById(R.id.imageViewLightLight);
                holder.layoutView = convertView.findViewById(R.id.linearLayoutTheme);
                convertView.setTag(holder);
            } else {
                holder = (ThemeViewHolder) convertView.getTag();
            }

            Map.Entry<ThemeColor, Theme> entry = getEntry(position);
            holder.darkDarkView.setBackgroundColor(entry.getValue().darkDarkColor);
            holder.darkView.setBackgroundColor(entry.getValue().darkColor);
            holder.lightView.setBackgroundColor(entry.getValue().lightColor);
            holder.lightLightView.setBackgroundColor(entry.getValue().lightLightColor);
            holder.layoutView.setBackgroundColor(themeColors.backgroundColor);
            holder.layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // themeId takes the row position, not the ThemeColor key. The value later
                    // saved is therefore an index into the map's iteration order.
                    themeId = position;
                    themeSpinner.setSelection(position);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!themeSpinner.hasBeenOpened()) {
                                themeSpinner.performClick();
                            } else {
                                hideSpinnerDropDown(themeSpinner);
                            }
                        }
                    });
                }
            });
            return convertView;
        }

        class ThemeViewHolder {
            ImageView darkDarkView;
            ImageView darkView;
            ImageView lightView;
            ImageView lightLightView;
            LinearLayout layoutView;
        }
    }

    /**
     * Offers two styles keyed 0 for light and 1 for dark and selects netXApp.getThemeStyle(). That
     * value is used as the spinner position, so it is expected to be 0 or 1.
     */
    private void initStyles() {
        TextView styleTextView = findViewById(R.id.textViewStyle);
        styleTextView.setTextColor(themeColors.textColorMuted);
        TextView styleDetailsTextView = findViewById(R.id.textViewStyleDetails);
        styleDetailsTextView.setTextColor(themeColors.textColorMuted);

        Map<Integer, Style> styles = new TreeMap<>();

        styles.put(0, new Style(getResources().getString(R.string.light)));
        styles.put(1, new Style(getResources().getString(R.string.dark)));
        try {
            StyleAdapter styleAdapter = new StyleAdapter(this, R.layout.style, styles);
            styleSpinner = findViewById(R.id.spinnerStyle);
            styleSpinner.setAdapter(styleAdapter);
            styleSpinner.getBackground().setColorFilter(themeColors.colorPrimaryDark, PorterDuff.Mode.SRC_ATOP);

            styleAdapter.clearItems();
            styleAdapter.addItems(styles);
            styleAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.log("SettingsActivity.styles", e.getMessage());
        }
        // Outside the try block, so styleId is loaded even when building the adapter failed.
        styleId = netXApp.getThemeStyle();
        styleSpinner.setSelection(styleId);
    }

    /**
     * Same entry-list adapter as the other two, but with one label per row. The click listener
     * sits on the label itself rather than on a wrapping layout.
     */
    private class StyleAdapter extends BaseAdapter {
        private Context context;
        private int layoutResId;
        private ArrayList<Map.Entry<Integer, Style>> items;

        StyleAdapter(Context context, int layoutResId, Map<Integer, Style> styles) {
            super();
            this.context = context;
            this.layoutResId = layoutResId;
            this.items = new ArrayList<>();
            this.items.addAll(styles.entrySet());
        }

        public Map.Entry<Integer, Style> getEntry(int position) {
            return items.get(position);
        }

        public void clearItems() {
            this.items.clear();
        }

        public void addItems(Map<Integer, Style> styles) {
            this.items.addAll(styles.entrySet());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            StyleViewHolder holder;
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
                holder = new StyleViewHolder();
                holder.label = convertView.findViewById(R.id.styleTextView);
                convertView.setTag(holder);
            } else {
                holder = (StyleViewHolder) convertView.getTag();
            }

            Map.Entry<Integer, Style> entry = getEntry(position);
            holder.label.setText(entry.getValue().label);
            holder.label.setBackgroundColor(themeColors.backgroundColor);
            holder.label.setTextColor(themeColors.textColorMuted);
            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pending only: styleId becomes 0 or 1 here and is written to the database by
                    // the restart dialog.
                    styleId = position;
                    styleSpinner.setSelection(position);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!styleSpinner.hasBeenOpened()) {
                                styleSpinner.performClick();
                            } else {
                                hideSpinnerDropDown(styleSpinner);
                            }
                        }
                    });
                }
            });
            return convertView;
        }

        class StyleViewHolder {
            TextView label;
        }
    }

    /**
     * Four shades of one accent, stored lightest to darkest, plus the ThemeColor they belong to.
     */
    private class Theme {
        int darkDarkColor;
        int darkColor;
        int lightColor;
        int lightLightColor;
        ThemeColor themeName;

        Theme(int lightLightColor, int lightColor, int darkColor, int darkDarkColor, ThemeColor themeName) {
            this.lightLightColor = lightLightColor;
            this.lightColor = lightColor;
            this.darkColor = darkColor;
            this.darkDarkColor = darkDarkColor;
            this.themeName = themeName;
        }
    }

    /**
     * Display text for one style row. Its numeric id is the map key and is not kept here.
     */
    private class Style {
        String label;

        Style(String label) {
            this.label = label;
        }
    }

    /**
     * Shows the stored interval as text, so 30 becomes "30". A null interval would be shown as
     * "null", which handleBack later fails to parse and treats as 0.
     */
    private void initWifiScan(Integer interval) {
        TextView wifiScanTextView = findViewById(R.id.textViewWifiScan);
        wifiScanTextView.setTextColor(themeColors.textColorMuted);
        TextView wifiScanDetailsTextView = findViewById(R.id.textViewWifiScanDetails);
        wifiScanDetailsTextView.setTextColor(themeColors.textColorMuted);
        wifiScanField = findViewById(R.id.editTextWifiScan);
        wifiScanField.setBackgroundColor(themeColors.backgroundColor);
        wifiScanField.setText(String.valueOf(interval));
        wifiScanField.setTextColor(themeColors.textColorMuted);
    }

    /**
     * Runs on every way out of the screen. It saves the interval, applies it to
     * NetworkMonitorService, then compares the pending choices with the app's current values. If
     * saving or starting the service throws, the outer catch logs the error and finishes without
     * looking at the pending choices.
     */
    private void handleBack() {
        try {
            Integer interval;
            // Non-numeric or empty text such as "" or "5s" becomes 0. Text like "-5" parses to -5,
            // which is saved and, being non-zero, starts the service.
            try {
                interval = Integer.parseInt(String.valueOf(wifiScanField.getText()));
            } catch (NumberFormatException ex) {
                interval = 0;
            }
            databaseHelper.modifyWifiScanInterval(interval);
            // An interval of 0 turns the background network monitor off
            if (interval == 0) {
                stopService(new Intent(SettingsActivity.this, NetworkMonitorService.class));
            } else {
                Intent startIntent = new Intent(SettingsActivity.this, NetworkMonitorService.class);
                // From Android 8.0 (API 26) a background start goes through
                // startForegroundService, which obliges the service to call startForeground
                // shortly after. Older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(startIntent);
                } else {
                    startService(startIntent);
                }
            }
            // Example: if the current tag is "en-GB" and the pending one is "it-IT", the dialog
            // opens. If all three values match, the screen simply closes.
            try {
                // Language, theme and style changes only take effect after a restart
                if (!languageCode.equals(netXApp.getLanguageTag())
                        || !themeId.equals(netXApp.getAccentIndex())
                        || !styleId.equals(netXApp.getThemeStyle())) {
                    showRestartDialog();
                } else {
                    finish();
                }
            } catch (Exception exx) {
                FileLogger.log("SettingsActivity.backSettings before restartDialog", exx.getMessage());
                showRestartDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.log("SettingsActivity.backSettings", e.getMessage());
            finish();
        }
    }

    /**
     * Builds a themed confirmation dialog whose message is a custom TextView. Its restart button
     * is the only place the pending language, theme and style are written, and both buttons finish
     * the activity. If building the dialog fails, the error is logged and the activity stays open,
     * because this catch does not call finish.
     */
    private void showRestartDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            final TextView output = new TextView(this);
            String info = getResources().getString(R.string.restart_app_message);
            output.setText(info);
            // setTextSize with a plain number uses sp units. setPadding below uses pixels: 70 on
            // the left, top and right and none at the bottom, keeping the text close to the
            // buttons.
            output.setTextSize(14);
            output.setTextColor(themeColors.textColorMuted);
            output.setPadding(70, 70, 70, 0);
            output.setGravity(Gravity.FILL);
            builder.setCustomTitle(output);
            builder.setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The three choices are saved before finish. After that, an Intent carrying
                    // BaseDrawerFragmentActivity.restartAction is handed to that class's
                    // localBroadcastManager.
                    databaseHelper.modifyLanguage(languageCode);
                    databaseHelper.modifyTheme(themeId);
                    databaseHelper.modifyStyle(styleId);
                    dialogInterface.dismiss();
                    finish();
                    Intent intent = new Intent(BaseDrawerFragmentActivity.restartAction);
                    BaseDrawerFragmentActivity.localBroadcastManager.sendBroadcast(intent);
                }
            });
            // Cancel drops the pending choices. Nothing is written, and the previously stored
            // language, theme and style remain.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
            AlertDialog alertDialog = builder.create();
            // getWindow can return null, so the background is set only when a window exists. Both
            // buttons are fetched after show and null-checked before they are recolored.
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setBackgroundDrawableResource(themeColors.dialogBackgroundResource);
            }
            alertDialog.show();
            Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setTextColor(themeColors.textColor);
            }
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextColor(themeColors.textColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.log("SettingsActivity.restartDialog", e.getMessage());
        }
    }

    /**
     * Opens AboutActivity; EditPorts below opens PortSettingsActivity the same way. Both start
     * from the base context.
     */
    public void AboutActivity(View view) {
        Intent intent = new Intent(getBaseContext(), AboutActivity.class);
        startActivity(intent);
    }

    public void EditPorts(View view) {
        Intent intent = new Intent(getBaseContext(), PortSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Stores the policy address in the static WebActivity.startUrl, then runs an OpenUrlTask for that
     * address. Each call builds its own ThreadPoolExecutor with 60 core threads, 80 maximum
     * threads, a queue of 80 tasks and a 10-second keep-alive for idle threads above the core
     * count, and shuts it down so its thread ends with the task.
     */
    public void PrivacyPolicy(View view) {
        WebActivity.startUrl = "https://privacy.example/policy/";
        final BaseFragmentActivity.OpenUrlTask browserTask = new BaseFragmentActivity.OpenUrlTask(WebActivity.startUrl, false);
        BlockingQueue<Runnable> q = new LinkedBlockingQueue<>(80);
        ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, q);
        browserTask.executeOnExecutor(mExecutor);
        mExecutor.shutdown();
    }

    /**
     * First tries the store app's market: URI. If no activity handles it, it retries with the
     * store's web page. Only when that also finds no handler does it show a toast.
     */
    public void RateApp(View view) {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e1) {
            try {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(rateIntent);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(this, "You don't have any app that can open this link", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto. The chooser
     * title comes from R.string.send_mail.
     */
    public void SendMail(View view) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "developer@mail.example", null));
        startActivity(Intent.createChooser(i, getResources().getString(R.string.send_mail)));
    }

    /**
     * Order matters here. databaseHelper, netXApp and themeColors are read by every later step,
     * including the init methods and the adapters' getView, so they are set first. The theme and
     * language are applied right after setContentView, before any view is colored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        databaseHelper = NetXDatabaseHelper.getInstance(this);
        netXApp = NetXApp.getInstance(this);
        themeColors = netXApp.getThemeColors();
        String language = netXApp.getLanguageTag();
        applyThemeAndLanguage(themeColors, language);

        // Read once and handed to initWifiScan; handleBack later saves whatever the field holds at
        // exit.
        Integer wifiScanInterval = databaseHelper.getWifiScanInterval();

        LinearLayout head = findViewById(R.id.linearLayout);
        head.setBackgroundColor(themeColors.textColor);
        ImageView back = findViewById(R.id.imageViewBack);
        // The back arrow and the back key share handleBack, so both save the interval and check
        // whether a restart is needed.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });

        ScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.setBackgroundColor(themeColors.backgroundColor);
        View oneView = findViewById(R.id.oneView);
        oneView.setBackgroundColor(themeColors.rowDividerColor);
        View twoView = findViewById(R.id.twoView);
        twoView.setBackgroundColor(themeColors.rowDividerColor);
        View threeView = findViewById(R.id.threeView);
        threeView.setBackgroundColor(themeColors.rowDividerColor);
        View fourView = findViewById(R.id.fourView);
        fourView.setBackgroundColor(themeColors.rowDividerColor);
        View fiveView = findViewById(R.id.fiveView);
        fiveView.setBackgroundColor(themeColors.rowDividerColor);
        View sixView = findViewById(R.id.sixView);
        sixView.setBackgroundColor(themeColors.rowDividerColor);
        View sevenView = findViewById(R.id.sevenView);
        sevenView.setBackgroundColor(themeColors.rowDividerColor);

        LinearLayout linearLayoutLang = findViewById(R.id.linearLayoutLang);
        linearLayoutLang.setBackgroundResource(themeColors.backgroundResource);
        LinearLayout linearLayoutLanguage = findViewById(R.id.linearLayoutLanguage);
        linearLayoutLanguage.setBackgroundResource(themeColors.backgroundResource);
        LinearLayout linearLayoutWifiScan = findViewById(R.id.linearLayoutWifiScan);
        linearLayoutWifiScan.setBackgroundResource(themeColors.backgroundResource);
        LinearLayout linearLayoutThe = findViewById(R.id.linearLayoutThe);
        linearLayoutThe.setBackgroundResource(themeColors.backgroundResource);
        LinearLayout linearLayoutTheme = findViewById(R.id.linearLayoutTheme);
        linearLayoutTheme.setBackgroundResource(themeColors.backgroundResource);
        LinearLayout linearLayoutAbout = findViewById(R.id.linearLayoutAbout);
        linearLayoutAbout.setBackgroundResource(themeColors.backgroundResource);
        LinearLayout linearLayoutRate = findViewById(R.id.linearLayoutRate);
        linearLayoutRate.setBackgroundResource(themeColors.backgroundResource);
        LinearLayout linearLayoutPrivacyPolicy = findViewById(R.id.linearLayoutPrivacyPolicy);
        linearLayoutPrivacyPolicy.setBackgroundResource(themeColors.backgroundResource);
        LinearLayout linearLayoutMail = findViewById(R.id.linearLayoutMail);
        linearLayoutMail.setBackgroundResource(themeColors.backgroundResource);
        LinearLayout linearLayoutEditPorts = findViewById(R.id.linearLayoutEditPorts);
        linearLayoutEditPorts.setBackgroundResource(themeColors.backgroundResource);

        // Unlike the spinners, the two toggles write every change at once, to netXApp and to the
        // database.
        CheckBox checkBoxHideMACAddress = findViewById(R.id.checkBoxHideMACAddress);
        CheckBox checkBoxHideLog = findViewById(R.id.checkBoxHideLog);
        checkBoxHideMACAddress.setButtonDrawable(themeColors.checkBoxResource);
        checkBoxHideLog.setButtonDrawable(themeColors.checkBoxResource);
        // checkBoxHideMACAddress shows as checked whenever netXApp.getHideMACAddress() is
        // non-zero. Toggling it sets that value to 1 or 0 and passes the same number to
        // modifyHideMACAddress.
        if (netXApp.getHideMACAddress() == 0) {
            checkBoxHideMACAddress.setChecked(false);
        } else {
            checkBoxHideMACAddress.setChecked(true);
        }
        // The listener is attached after setChecked, so loading the stored state does not fire it
        // and write the same value back.
        checkBoxHideMACAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    netXApp.setHideMACAddress(1);
                    databaseHelper.modifyHideMACAddress(1);
                } else {
                    netXApp.setHideMACAddress(0);
                    databaseHelper.modifyHideMACAddress(0);
                }
            }
        });
        // checkBoxHideLog follows netXApp.getHideLog() the same way: any non-zero value shows as
        // checked. Toggling writes 1 or 0 to both setHideLog and modifyHideLog, and its listener
        // is likewise attached only after the initial setChecked.
        if (netXApp.getHideLog() == 0) {
            checkBoxHideLog.setChecked(false);
        } else {
            checkBoxHideLog.setChecked(true);
        }
        checkBoxHideLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    netXApp.setHideLog(1);
                    databaseHelper.modifyHideLog(1);
                } else {
                    netXApp.setHideLog(0);
                    databaseHelper.modifyHideLog(0);
                }
            }
        });

        TextView textViewSettings = findViewById(R.id.textViewSettings);
        textViewSettings.setText(getResources().getString(R.string.settings));

        TextView textViewLanguage = findViewById(R.id.textViewLanguage);
        textViewLanguage.setText(getResources().getString(R.string.language));
        textViewLanguage.setTextColor(themeColors.textColorMuted);

        TextView textViewLanguageDetails = findViewById(R.id.textViewLanguageDetails);
        textViewLanguageDetails.setTextColor(themeColors.textColorMuted);

        // All three spinner setups run after the shared fields are ready. initWifiScan receives
        // the interval read earlier in this method.
        initLanguages();
        initStyles();
        initThemes();
        initWifiScan(wifiScanInterval);

        TextView textViewEditPorts = findViewById(R.id.textViewEditPorts);
        textViewEditPorts.setTextColor(themeColors.textColorMuted);
        textViewEditPorts.setText(getResources().getString(R.string.edit_ports));

        TextView textViewEditPortsDetails = findViewById(R.id.textViewEditPortsDetails);
        textViewEditPortsDetails.setTextColor(themeColors.textColorMuted);

        TextView textViewHideMACAddress = findViewById(R.id.textViewHideMACAddress);
        textViewHideMACAddress.setTextColor(themeColors.textColorMuted);
        TextView textViewHideMACAddressDetails = findViewById(R.id.textViewHideMACAddressDetails);
        textViewHideMACAddressDetails.setTextColor(themeColors.textColorMuted);
        TextView textViewHideLog = findViewById(R.id.textViewHideLog);
        textViewHideLog.setTextColor(themeColors.textColorMuted);
        TextView textViewHideLogDetails = findViewById(R.id.textViewHideLogDetails);
        textViewHideLogDetails.setTextColor(themeColors.textColorMuted);

        TextView textViewMail = findViewById(R.id.textViewMail);
        textViewMail.setText(getResources().getString(R.string.mail));
        textViewMail.setTextColor(themeColors.textColorMuted);

        TextView textViewMailDetails = findViewById(R.id.textViewMailDetails);
        textViewMailDetails.setTextColor(themeColors.textColorMuted);

        TextView textViewRate = findViewById(R.id.textViewRate);
        textViewRate.setText(getResources().getString(R.string.rate));
        textViewRate.setTextColor(themeColors.textColorMuted);

        TextView textViewRateDetails = findViewById(R.id.textViewRateDetails);
        textViewRateDetails.setTextColor(themeColors.textColorMuted);

        TextView textViewPrivacyPolicy = findViewById(R.id.textViewPrivacyPolicy);
        textViewPrivacyPolicy.setText(getResources().getString(R.string.privacy_policy));
        textViewPrivacyPolicy.setTextColor(themeColors.textColorMuted);

        TextView textViewAbout = findViewById(R.id.textViewAbout);
        textViewAbout.setText(getResources().getString(R.string.about));
        textViewAbout.setTextColor(themeColors.textColorMuted);
    }

    /**
     * Returns true for the menu and back keys to mark them as handled. The menu key does nothing,
     * and the back key runs handleBack instead of the default finish. Every other key goes to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
