/*
 * Shows the app's name and the version name from its package info.
 */
package com.tools.netgel.netx;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
        setContentView(R.layout.activity_about);

        netXApp = NetXApp.getInstance(this);
        themeColors = netXApp.getThemeColors();
        applyThemeAndLanguage(themeColors, netXApp.getLanguageTag());

        LinearLayout linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);
        linearLayoutMain.setBackgroundColor(themeColors.backgroundColor);

        LinearLayout linearLayoutTitle = (LinearLayout) findViewById(R.id.linearLayout);
        linearLayoutTitle.setBackgroundColor(themeColors.textColor);
        ImageView backImageView = (ImageView) findViewById(R.id.imageViewBack);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView titleView = (TextView) findViewById(R.id.textViewTitle);
        titleView.setTextColor(themeColors.textColorMuted);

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
