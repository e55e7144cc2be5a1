/*
 * Lets the user type a host and start a ping or a port scan on it. Both rows start their screen
 * with the trimmed text in the "ipv4" extra and a "pageType" extra, like the device Tools tab; with
 * an empty field a toast asks for a host and nothing opens.
 */
package com.tools.netgel.netx;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class NetworkTools extends BaseFragmentActivity {

    private EditText hostEditText;

    /**
     * NetworkTools::onCreate
     *
     * Themes the screen and sets up the host field and the ping and port scan rows.
     *
     * @param savedInstanceState    Saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemedContentView(R.layout.activity_network_tools);
        hostEditText = (EditText) findViewById(R.id.editTextHost);
        hostEditText.setTextColor(themeColors.textColorMuted);

        View oneView = findViewById(R.id.oneView);
        oneView.setBackgroundColor(themeColors.rowDividerColor);
        LinearLayout linearLayoutPing = (LinearLayout) findViewById(R.id.linearLayoutPing);
        linearLayoutPing.setBackgroundResource(themeColors.backgroundResource);
        LinearLayout linearLayoutPortScan = (LinearLayout) findViewById(R.id.linearLayoutPortScan);
        linearLayoutPortScan.setBackgroundResource(themeColors.backgroundResource);
        TextView textViewPing = (TextView) findViewById(R.id.textViewPing);
        textViewPing.setTextColor(themeColors.textColorMuted);
        ImageView imageViewPing = (ImageView) findViewById(R.id.imageViewPing);
        imageViewPing.setImageResource(themeColors.toolIconResource);
        TextView textViewPortScan = (TextView) findViewById(R.id.textViewPortScan);
        textViewPortScan.setTextColor(themeColors.textColorMuted);
        ImageView imageViewPortScan = (ImageView) findViewById(R.id.imageViewPortScan);
        imageViewPortScan.setImageResource(themeColors.toolIconResource);

        // Ping tool
        linearLayoutPing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTool(PingActivity.class);
            }
        });

        // Port scan tool
        linearLayoutPortScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTool(PortScanActivity.class);
            }
        });
    }

    /**
     * Starts the tool screen for the typed host, or shows a toast when the field is empty.
     */
    private void startTool(Class<?> toolClass) {
        String host = hostEditText.getText().toString().trim();
        if (host.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.enter_host), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, toolClass);
        intent.putExtra("ipv4", host);
        intent.putExtra("pageType", ScreenType.LinearLayout);
        startActivity(intent);
    }
}
