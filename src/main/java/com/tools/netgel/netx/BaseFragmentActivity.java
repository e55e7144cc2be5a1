/*
 * Base class of every screen. It holds the database helper, the app instance and the theme that
 * the screens assign in onCreate, applies the stored language and the theme's status bar colour,
 * opens web pages through OpenUrlTask, restarts the app from SplashActivity and closes a spinner's
 * open list.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Spinner;

import java.lang.reflect.Method;
import java.util.Locale;

public class BaseFragmentActivity extends FragmentActivity {

    protected NetXDatabaseHelper databaseHelper;
    protected NetXApp netXApp;
    protected ThemeColors themeColors;

    /**
     * BaseFragmentActivity::applyThemeAndLanguage
     *
     * Sets the language tag as the locale of the app and its resources, and the theme's status
     * bar colour.
     *
     * @param themeColors   Theme of the app
     * @param languageTag   Language tag such as "it-IT"
     */
    @SuppressWarnings("deprecation")
    protected void applyThemeAndLanguage(ThemeColors themeColors, String languageTag) {
        Locale locale = Locale.forLanguageTag(languageTag);
        NetXApp.locale = locale;
        Locale.setDefault(locale);
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(themeColors.colorPrimaryDark);
        }
    }

    /**
     * BaseFragmentActivity::setThemedContentView
     *
     * Sets a screen's layout, applies the stored theme and language, colours its linearLayoutMain
     * background and linearLayout title bar, and lets its imageViewBack arrow close it.
     *
     * @param layoutId  Layout of the screen
     */
    protected void setThemedContentView(int layoutId) {
        setContentView(layoutId);
        netXApp = NetXApp.getInstance(this);
        themeColors = netXApp.getThemeColors();
        applyThemeAndLanguage(themeColors, netXApp.getLanguageTag());
        findViewById(R.id.linearLayoutMain).setBackgroundColor(themeColors.backgroundColor);
        findViewById(R.id.linearLayout).setBackgroundColor(themeColors.textColor);
        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Opens a url in WebActivity when inApp is true, else in the browser with ACTION_VIEW.
     */
    @SuppressLint("StaticFieldLeak")
    class OpenUrlTask extends AsyncTask<Void, Void, Intent> {
        private String url;
        private boolean inApp;

        OpenUrlTask(String url, boolean inApp) {
            this.url = url;
            this.inApp = inApp;
        }

        @Override
        protected Intent doInBackground(Void... nothing) {
            if (inApp) {
                WebActivity.startUrl = url;
                return new Intent(BaseFragmentActivity.this, WebActivity.class);
            }
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        @Override
        protected void onPostExecute(Intent intent) {
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.log("BaseFragmentActivity.OpenUrlTask.onPostExecute", e.getMessage());
            }
        }
    }

    /**
     * Starts the app again from SplashActivity in a new task, which reloads the stored settings.
     */
    protected void restartApp() {
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Closes the open list of a spinner; Spinner dismisses its popup when it is detached.
     */
    protected void hideSpinnerDropDown(CustomSpinnerWithClick spinner) {
        try {
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.log("BaseFragmentActivity.hideSpinnerDropDown", e.getMessage());
        }
    }
}
