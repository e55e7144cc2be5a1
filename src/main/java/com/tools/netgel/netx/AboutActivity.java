/*
 * Shows the app's name and the version name from its package info.
 */
package com.tools.netgel.netx;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends BaseFragmentActivity {

    /**
     * AboutActivity::onCreate
     *
     * Themes the screen and shows the app name and version.
     *
     * @param savedInstanceState    Saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemedContentView(R.layout.activity_about);
        TextView appNameView = (TextView) findViewById(R.id.textViewAppName);
        appNameView.setTextColor(themeColors.textColorMuted);
        appNameView.setText(getString(R.string.app_name));

        TextView versionView = (TextView) findViewById(R.id.textViewVersion);
        versionView.setTextColor(themeColors.textColorMuted);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionView.setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            FileLogger.log("AboutActivity.onCreate", e.getMessage());
        }
    }
}
