/*
 * Shows a progress bar while a background task prepares the app, then opens MainActivity and
 * finishes. LoadTask creates the log, export and backup folders under external storage and
 * rebuilds the NetXApp instance. On Android O and later it also registers two notification
 * channels, and it posts progress updates to the UI thread between steps. When the task ends,
 * onPostExecute starts or stops NetworkMonitorService depending on whether the stored Wi-Fi scan
 * interval is zero.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity
    extends BaseFragmentActivity
{
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // databaseHelper is assigned here because onPostExecute reads the scan interval from it.
        databaseHelper = NetXDatabaseHelper.getInstance(this);

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_teal));
        }

        progressBar = findViewById(R.id.progressBar);
        progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.dark_splash), PorterDuff.Mode.SRC_IN);
        progressBar.setProgress(0);
        // Secondary progress runs one step ahead of primary progress, starting at 8 while primary
        // is still 0.
        progressBar.setSecondaryProgress(8);
        progressBar.setMax(100);

        new LoadTask().execute();
    }

    /**
     * Every step sits in one try block, so a failure skips the remaining steps and is printed and
     * logged. onPostExecute still runs in that case, because doInBackground returns null either
     * way.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadTask
        extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... nothing)
        {
            try
            {
                // Create log folder
                File logFolder = new File(Environment.getExternalStorageDirectory().getPath() + NetXDatabaseHelper.logDir);
                // Each folder is created only when it is missing, together with any missing parent
                // folders.
                if (!logFolder.exists())
                {
                    logFolder.mkdirs();
                }
                // Create export folder
                File exportFolder = new File(Environment.getExternalStorageDirectory().getPath() + NetXDatabaseHelper.exportDir);
                if (!exportFolder.exists())
                {
                    exportFolder.mkdirs();
                }
                // Create backup folder
                File backupFolder = new File(Environment.getExternalStorageDirectory().getPath() + NetXDatabaseHelper.backupDir);
                if (!backupFolder.exists())
                {
                    backupFolder.mkdirs();
                }
                FileLogger.log("NetXTask.doInBackground", "Create folders");
                // Views may only be touched on the UI thread, so progress changes are posted with
                // runOnUiThread. All calls in one runnable run together, which leaves the bar at
                // primary 32 and secondary 40.
                runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressBar.setProgress(8);
                            progressBar.setSecondaryProgress(16);
                            progressBar.setProgress(16);
                            progressBar.setSecondaryProgress(32);
                            progressBar.setProgress(32);
                            progressBar.setSecondaryProgress(40);
                        }
                    }
                );

                // Reset and recreate the app instance
                NetXApp.instance = null;
                // The new instance is built from the application context, and app is assigned here
                // on the background thread.
                netXApp = NetXApp.getInstance(getApplicationContext());
                runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressBar.setProgress(40);
                            progressBar.setSecondaryProgress(48);
                            progressBar.setProgress(48);
                            progressBar.setSecondaryProgress(56);
                        }
                    }
                );

                // Create the notification channels
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    FileLogger.log("NetXTask.doInBackground", "Notification channels");
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    NotificationChannel serviceChannel = new NotificationChannel(NetXApp.serviceIdText, NetXApp.serviceName, NotificationManager.IMPORTANCE_LOW);
                    serviceChannel.setShowBadge(false);
                    NotificationChannel alarmChannel = new NotificationChannel(NetXApp.notificationIdText, NetXApp.notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
                    alarmChannel.setShowBadge(false);

                    List<NotificationChannel> mChannels = new ArrayList<NotificationChannel>();
                    mChannels.add(serviceChannel);
                    mChannels.add(alarmChannel);

                    if (notificationManager != null)
                    {
                        notificationManager.createNotificationChannels(mChannels);
                    }
                }

                FileLogger.log("NetXTask.doInBackground", "Start background services");
                runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressBar.setProgress(56);
                            progressBar.setSecondaryProgress(64);
                            progressBar.setProgress(64);
                            progressBar.setSecondaryProgress(72);
                            progressBar.setProgress(72);
                            progressBar.setSecondaryProgress(100);
                            progressBar.setProgress(100);
                        }
                    }
                );
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                FileLogger.log("NetXTask.doInBackground", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            // MainActivity is started and the splash screen finished before the monitor service is
            // handled.
            Intent mainActivityIntent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(mainActivityIntent);
            finish();

            FileLogger.log("NetXTask.doInBackground", "Wifi monitor service");
            Intent networkMonitorServiceIntent = new Intent(SplashActivity.this, NetworkMonitorService.class);
            // A stored interval of 0 means no monitoring, so the service is stopped instead of
            // started. On Android O and later a service started from here must go through
            // startForegroundService.
            if (databaseHelper.getWifiScanInterval() != 0)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    startForegroundService(networkMonitorServiceIntent);
                }
                else
                {
                    startService(networkMonitorServiceIntent);
                }
            }
            else
            {
                stopService(networkMonitorServiceIntent);
            }
        }
    }
}
