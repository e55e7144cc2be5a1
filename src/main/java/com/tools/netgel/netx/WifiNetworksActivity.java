/*
 * Scans for nearby Wi-Fi networks and shows them across six swipeable pages: a list and a channel
 * graph for the 2.4 GHz band, then a list and three sub-band graphs for 5 GHz. Once coarse
 * location permission is held, startWifiScan starts a background task that asks WifiManager for a
 * scan every second. Each results broadcast then reaches ScanResultReceiver, which splits the
 * results by channel into two shared lists and pushes them to the adapters and page fragments. A
 * connectivity receiver reruns startWifiScan when the network state changes. onPause, the back key
 * and the back icon cancel the task and unregister both receivers, and onResume starts them again.
 */
package com.tools.netgel.netx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WifiNetworksActivity extends BaseFragmentActivity
{
    /**
     * Used both by the ViewPager and by ScanResultReceiver, which asks it for each page's fragment
     * to refresh.
     */
    private ChannelPagerAdapter pagerAdapter;

    private ViewPager viewPager;
    private ScanResultReceiver scanReceiver;
    private WifiManager wifiManager;
    private TextView statusText;
    private WifiScanTask scanTask;
    /**
     * Filled by ScanResultReceiver with results on channels up to 14 and passed to adapter24;
     * networks5 takes every other result and backs adapter5.
     */
    private ArrayList<ScanResult> networks24 = new ArrayList<>();
    private ArrayList<ScanResult> networks5 = new ArrayList<>();
    private WifiAdapter adapter24;
    private WifiAdapter adapter5;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Guards unregisterReceiver, which throws if the receiver is not registered; onPause and
     * stopAndFinish clear it and onCreate and onResume set it.
     */
    private Boolean connectivityReceiverRegistered = false;
    /**
     * Static, so this flag is shared by every instance of this activity in the process rather than
     * tied to this instance's scanReceiver.
     */
    private static boolean scanReceiverRegistered = false;

    /**
     * Matches the request made in requestLocationPermission to its answer in
     * onRequestPermissionsResult.
     */
    private final int locationRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_networks);

        netXApp = NetXApp.getInstance(this);
        themeColors = netXApp.getThemeColors();
        String languageTag = netXApp.getLanguageTag();
        applyThemeAndLanguage(themeColors, languageTag);


        ImageView backView = (ImageView) findViewById(R.id.imageViewBack);

        backView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The back icon takes the same path as the back key, so the scan stops and both
                // receivers are released before the activity closes.
                stopAndFinish();
            }
        });

        LinearLayout linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);
        linearLayoutMain.setBackgroundColor(themeColors.backgroundColor);
        final TextView wifiType = (TextView) findViewById(R.id.textViewWifiType);
        TextView wifiScan = (TextView) findViewById(R.id.textViewWifiScan);
        wifiScan.setText(getResources().getString(R.string.wifiScan));

        // Each adapter is given the list that ScanResultReceiver fills for its band.
        adapter24 = new WifiAdapter(this, R.layout.wifi_network, networks24, netXApp);
        adapter5 = new WifiAdapter(this, R.layout.wifi_network, networks5, netXApp);

        RelativeLayout relativeLayoutWifi = (RelativeLayout) findViewById(R.id.relativeLayoutWifi);
        relativeLayoutWifi.setBackgroundColor(themeColors.backgroundColor);
        statusText = (TextView) findViewById(R.id.textViewWifiEnable);
        statusText.setBackgroundColor(themeColors.backgroundColor);
        statusText.setTextColor(themeColors.textColorMuted);
        // The reduced alpha applies to every message later shown in statusText: scanning, enable
        // Wi-Fi, or no results yet.
        statusText.setAlpha(0.38f);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        linearLayout.setBackgroundColor(themeColors.textColor);

        pagerAdapter = new ChannelPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

                // This runs on every scroll frame with the index of the page at the left edge, so
                // the title changes as a page settles. Pages 0 and 1 share the 2.4 GHz title, page
                // 2 has the plain 5 GHz title, and pages 3 to 5 add a Low, Middle or Upper suffix.
                // These indexes must stay in step with getItem.
                if (position == 0)
                {
                    wifiType.setText(getString(R.string.wifiScan24));

                } else if (position == 1)
                {
                    wifiType.setText(getString(R.string.wifiScan24));

                } else if (position == 2)
                {
                    wifiType.setText(getString(R.string.wifiScan5));

                } else if (position == 3)
                {
                    String title = getString(R.string.wifiScan5) + "  (Low)";
                    wifiType.setText(title);

                } else if (position == 4)
                {
                    String title = getString(R.string.wifiScan5) + "  (Middle)";
                    wifiType.setText(title);

                } else if (position == 5)
                {
                    String title = getString(R.string.wifiScan5) + "  (Upper)";
                    wifiType.setText(title);

                }

            }

            @Override
            public void onPageSelected(int position)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabDots);
        // The dots tab bar follows the pager, one dot per page counted by getCount.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
        connectivityReceiver = new ConnectivityReceiver();
        // Registered before the permission check; stopAndFinish and onPause unregister it only
        // when the flag set here is true.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        connectivityReceiverRegistered = true;

        // Check location permission
        if (hasLocationPermission())
        {
            // The scan receiver is only created once permission is held, and startWifiScan
            // registers it only when it is not null, so without permission no result broadcasts
            // are handled.
            scanReceiver = new ScanResultReceiver();
            startWifiScan();

        } else
        {
            // The answer arrives in onRequestPermissionsResult, which creates the receiver and
            // starts the scan if every permission was granted.
            requestLocationPermission();
        }

    }

    private class ChannelPagerAdapter extends FragmentPagerAdapter
    {

        ChannelPagerAdapter(FragmentManager fm)
        {
            super(fm);

        }

        /**
         * The index of each case is relied on by the casts in ScanResultReceiver and the titles in
         * onPageScrolled; positions outside 0 to 5 fall back to the 2.4 GHz list.
         */
        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {

                case 0:
                    return WifiListFragment.newInstance(adapter24);

                case 1:
                    return WifiGraph24Fragment.newInstance();

                case 2:
                    return WifiListFragmentSecond.newInstance(adapter5);

                case 3:
                    return WifiGraph5LowFragment.newInstance();

                case 4:
                    return WifiGraph5MiddleFragment.newInstance();

                case 5:
                    return WifiGraph5UpperFragment.newInstance();

                default:
                    return WifiListFragment.newInstance(adapter24);
            }

        }

        @Override
        public int getCount()
        {
            // Six pages, matching indexes 0 to 5 in getItem.
            return 6;
        }

    }


    private void stopAndFinish()
    {
        // cancel(true) interrupts the scan thread, so its sleep ends early and the loop then sees
        // isCancelled.
        if (scanTask != null) scanTask.cancel(true);
        if (scanReceiverRegistered && scanReceiver != null)
        {
            unregisterReceiver(scanReceiver);
            scanReceiverRegistered = false;
        }
        if (connectivityReceiverRegistered)
        {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiverRegistered = false;
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Back is routed through stopAndFinish so the scan stops, and returning true below
            // consumes the key instead of running the default handling. The menu key is consumed
            // with no action.
            case KeyEvent.KEYCODE_BACK:
                stopAndFinish();
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        // onResume starts a new scan task.
        if (scanTask != null) scanTask.cancel(true);
        // Same release steps as stopAndFinish, but the activity stays open and onResume reverses
        // them.
        if (scanReceiverRegistered && scanReceiver != null)
        {
            unregisterReceiver(scanReceiver);
            scanReceiverRegistered = false;
        }
        if (connectivityReceiverRegistered)
        {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiverRegistered = false;
        }
        super.onPause();
    }

    private void startWifiScan()
    {
        try
        {
            // The service is looked up through the application context; a null manager leaves the
            // screen unchanged.
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null)
            {
                if (wifiManager.isWifiEnabled())
                {
                    // The static flag keeps a second call, such as the one from onResume right
                    // after onCreate, from registering the receiver twice.
                    if (!scanReceiverRegistered && scanReceiver != null)
                    {
                        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                        scanReceiverRegistered = true;
                    }


                    // The scan loop never ends on its own, so it runs on its own pool rather than
                    // on the executor that other AsyncTasks share.
                    LinkedBlockingQueue<Runnable> linkedBlockingQueue = new LinkedBlockingQueue<Runnable>(80);
                    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, linkedBlockingQueue);
                    // onCreate followed by onResume, or any connectivity change, calls this method
                    // again; the previous task is cancelled so only one scan loop runs at a time.
                    if (scanTask != null) scanTask.cancel(true);
                    scanTask = new WifiScanTask();
                    scanTask.executeOnExecutor(threadPoolExecutor);
                    // The pool ends its thread once the cancelled task returns.
                    threadPoolExecutor.shutdown();

                    // The pager stays hidden until ScanResultReceiver gets a non-empty result.
                    statusText.setText(this.getResources().getString(R.string.wifi_scanning));
                    statusText.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.INVISIBLE);
                } else
                {

                    // With Wi-Fi off, the scan receiver is released and the user is asked to
                    // enable Wi-Fi; the next connectivity change runs this method again.
                    if (scanReceiverRegistered && scanReceiver != null)
                    {
                        unregisterReceiver(scanReceiver);
                        scanReceiverRegistered = false;
                    }
                    statusText.setText(this.getResources().getString(R.string.wifi_enable));
                    statusText.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.INVISIBLE);
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            FileLogger.log("WifiNetworksActivity.wifiStateChange ERROR:", e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An answer for any other request code is ignored.
        if (requestCode == locationRequestCode)
        {
            // Granted only when every entry is PERMISSION_GRANTED; an empty grantResults array
            // also leaves it true.
            boolean granted = true;
            for (int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    granted = false;
                    break;
                }
            }

            if (granted)
            {
                // The receiver is created here as well as in onCreate because onCreate skips it
                // when permission was missing at start.
                scanReceiver = new ScanResultReceiver();
                startWifiScan();
            } else
            {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume()
    {
        // Without permission nothing is restarted here, and the permission result path starts the
        // scan instead.
        if (hasLocationPermission())
        {
            startWifiScan();
            // onPause unregistered the connectivity receiver, so a new one is registered; on the
            // first resume after onCreate the flag is already true and this is skipped.
            if (!connectivityReceiverRegistered)
            {
                connectivityReceiver = new ConnectivityReceiver();
                registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                connectivityReceiverRegistered = true;
            }
        }
        super.onResume();
    }

    @SuppressLint("StaticFieldLeak")
    private class WifiScanTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                // A scan is requested once a second until cancelled; the results arrive later as a
                // broadcast, not as a return value here.
                do
                {
                    wifiManager.startScan();
                    try
                    {
                        // cancel(true) interrupts this sleep, so the exception is printed and the
                        // loop condition then ends the loop.
                        Thread.sleep(1000);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                } while (!isCancelled());
            } catch (Exception e)
            {
                e.printStackTrace();
                FileLogger.log("WifiNetworksActivity.WifiTask.doInBackground ERROR:", e.getMessage());

            }
            return null;
        }


    }

    private class ScanResultReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            try
            {
                // Each broadcast starts by clearing both adapters; the loop then refills
                // networks24 and networks5, the lists passed to them in onCreate.
                adapter24.clear();
                adapter24.notifyDataSetChanged();
                adapter5.clear();
                adapter5.notifyDataSetChanged();

                for (ScanResult scanResult : wifiManager.getScanResults())
                {

                    // Channels 1 to 14 are the 2.4 GHz band, so a channel number up to 14 goes to
                    // networks24 and any higher one to networks5.
                    if (WifiAdapter.frequencyToChannel(scanResult.frequency) <= 14)
                    {
                        networks24.add(scanResult);
                    } else
                    {
                        networks5.add(scanResult);
                    }

                }

                // An empty scan keeps the scanning message and hides the pager, as startWifiScan
                // does.
                if (networks24.size() == 0 && networks5.size() == 0)
                {
                    viewPager.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setBackgroundColor(themeColors.backgroundColor);
                    statusText.setGravity(Gravity.CENTER);
                    statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    statusText.setText(getResources().getString(R.string.wifi_scanning));
                    statusText.setTextColor(themeColors.textColorMuted);
                } else
                {
                    viewPager.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                    // Each cast below matches the fragment type getItem returns for that index;
                    // reordering the pages without changing these lines throws ClassCastException,
                    // which the catch only logs. The pager's current width and height size the
                    // graphs.
                    adapter24.notifyDataSetChanged();
                    adapter5.notifyDataSetChanged();
                    ((WifiListFragment) pagerAdapter.getItem(0)).updateVisibility(networks24);
                    ((WifiGraph24Fragment) pagerAdapter.getItem(1)).drawGraph(networks24, viewPager.getWidth(), viewPager.getHeight());
                    ((WifiListFragmentSecond) pagerAdapter.getItem(2)).updateVisibility(networks5);
                    ((WifiGraph5LowFragment) pagerAdapter.getItem(3)).drawGraph(networks5, viewPager.getWidth(), viewPager.getHeight());
                    ((WifiGraph5MiddleFragment) pagerAdapter.getItem(4)).refreshGraph(networks5, viewPager.getWidth(), viewPager.getHeight());
                    ((WifiGraph5UpperFragment) pagerAdapter.getItem(5)).refreshGraph(networks5, viewPager.getWidth(), viewPager.getHeight());

                }


            } catch (Exception e)
            {
                e.printStackTrace();
                FileLogger.log("WifiNetworksActivity.WifiScanReceiver.onReceive ERROR:", e.getMessage());
            }

        }

    }

    private class ConnectivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Re-checks whether Wi-Fi is on, so a change may turn scanning back on or switch
                // the screen to the enable-Wi-Fi message.
                startWifiScan();
            } catch (Exception e)
            {
                e.printStackTrace();
                FileLogger.log("WifiNetworksActivity.NetworkChangeReceiver.onReceive ERROR:", e.getMessage());
            }
        }
    }

    private boolean hasLocationPermission()
    {
        // Coarse location is the only permission checked; Android returns Wi-Fi scan results only
        // when a location permission is held.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermission()
    {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, locationRequestCode);
    }
}
