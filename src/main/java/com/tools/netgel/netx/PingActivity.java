/*
 * Hosts PingFragment for the host given in the "ipv4" extra. onCreate sets the fragment's static
 * target and address type before adding it, so the fragment starts pinging on its own; the stop
 * control is shown first. Stop and start in the title bar call the fragment and swap which of the
 * two is visible; PingFragment calls showStartButton when a run ends by itself.
 */
package com.tools.netgel.netx;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class PingActivity extends BaseFragmentActivity {

    private PingFragment pingFragment;

    private TextView startView;

    private TextView stopView;

    /**
     * PingActivity::onCreate
     *
     * Themes the screen, sets the ping target and adds PingFragment to the frame.
     *
     * @param savedInstanceState    Saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemedContentView(R.layout.activity_ping);

        String host = getIntent().getStringExtra("ipv4");

        TextView hostView = (TextView) findViewById(R.id.textViewHost);
        hostView.setText(host);

        startView = (TextView) findViewById(R.id.textViewStart);
        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pingFragment.startPing(PingFragment.targetHost);
                startView.setVisibility(View.GONE);
                stopView.setVisibility(View.VISIBLE);
            }
        });

        stopView = (TextView) findViewById(R.id.textViewStop);
        stopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pingFragment.stopPing();
                showStartButton();
            }
        });

        // Read by the fragment when its view is created. Any host without ':' counts as IPv4, so
        // names and bad input reach the fragment's ping and its could-not-find-host row.
        PingFragment.targetHost = host;
        PingFragment.ipVersion = getAddressType(host);
        // The fragment refuses any other address type, so there is no run to stop or start
        if (PingFragment.ipVersion != AddressType.IPv4) {
            stopView.setVisibility(View.GONE);
        }

        // After a recreation the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            pingFragment = new PingFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, pingFragment).commit();
        } else {
            pingFragment = (PingFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        }
    }

    /**
     * PingActivity::showStartButton
     *
     * Shows the start control and hides the stop control; called on the UI thread.
     */
    public void showStartButton() {
        stopView.setVisibility(View.GONE);
        startView.setVisibility(View.VISIBLE);
    }

    /**
     * IPv6 when the text contains ':', else IPv4.
     */
    private static AddressType getAddressType(String host) {
        if (host.contains(":")) {
            return AddressType.IPv6;
        }
        return AddressType.IPv4;
    }
}
