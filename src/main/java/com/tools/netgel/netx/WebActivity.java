/*
 * Shows a web page inside the app in one WebView, starting at the URL held in the static startUrl.
 * onCreate applies the app theme and language, turns on scripting, storage and zoom, installs a
 * WebViewClient and then loads the page. The client keeps every link inside the same view. It asks
 * the user for a name and password when a server requests HTTP authentication. It also asks
 * whether to go on when a page's certificate fails validation.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WebActivity extends BaseFragmentActivity
{
    /**
     * Read once, at the end of onCreate, so it must already hold the address before the activity
     * is created; changing it later does not reload an open page.
     */
    public static String startUrl;
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        // themeColors is kept in a field because the dialogs built later inside the WebViewClient
        // callbacks colour their views from it.
        netXApp = NetXApp.getInstance(this);
        themeColors = netXApp.getThemeColors();
        String languageTag = netXApp.getLanguageTag();
        applyThemeAndLanguage(themeColors, languageTag);

        final WebView webView = (WebView) findViewById(R.id.web);
        // Scripts, DOM storage, the database API and the app cache are all enabled so that pages
        // relying on them can run in this view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Overview mode with a wide viewport opens a page zoomed out to its full width; the zoom
        // settings above let the user pinch in from there.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);


        // Without a client, the WebView hands links to another app instead of loading them here;
        // this one also answers the authentication and certificate callbacks below.
        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler authHandler, String host, String realm)
            {

                // A new login dialog is built for each request, with its title bar removed and
                // every part coloured from the current theme; the request waits on authHandler
                // until one of the two icons is tapped.
                final Dialog dialog = new Dialog(view.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_login);
                LinearLayout linearLayoutMain = (LinearLayout) dialog.findViewById(R.id.linearLayoutMain);
                linearLayoutMain.setBackgroundColor(themeColors.backgroundColor);
                LinearLayout linearLayoutTitle = (LinearLayout) dialog.findViewById(R.id.linearLayoutTitle);
                linearLayoutTitle.setBackgroundColor(themeColors.colorSelected);
                TextView usernameTextView = (TextView) dialog.findViewById(R.id.usernameTextView);
                usernameTextView.setTextColor(themeColors.textColorMuted);
                final EditText usernameEditText = (EditText) dialog.findViewById(R.id.usernameEditText);
                usernameEditText.setTextColor(themeColors.textColorMuted);
                TextView passwordTextView = (TextView) dialog.findViewById(R.id.passwordTextView);
                passwordTextView.setTextColor(themeColors.textColorMuted);
                final EditText passwordEditText = (EditText) dialog.findViewById(R.id.passwordEditText);
                passwordEditText.setTextColor(themeColors.textColorMuted);
                ImageView icon = (ImageView) dialog.findViewById(R.id.imageViewSave);

                icon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // getText returns an Editable, so String.valueOf turns the typed text into
                        // plain strings; an empty field is sent as an empty string.
                        authHandler.proceed(String.valueOf(usernameEditText.getText()), String.valueOf(passwordEditText.getText()));
                        dialog.dismiss();
                    }
                });
                icon = (ImageView) dialog.findViewById(R.id.imageViewClose);
                icon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Closing the login cancels the request and finishes this activity as well
                        // as the dialog.
                        authHandler.cancel();
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.show();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler sslErrorHandler, SslError error)
            {

                // The load stays paused until sslErrorHandler receives proceed or cancel, so every
                // way of closing this dialog below calls one of them.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                AlertDialog alertDialog = builder.create();
                String message = "Certificate error.";
                // Only the primary error picks the text, and any other code keeps the generic
                // message. For example, SSL_EXPIRED gives "The certificate has expired. Do you
                // want to continue anyway?".
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    default:
                        break;
                }

                message += " Do you want to continue anyway?";

                alertDialog.setTitle("SSL Certificate Error");
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK continues loading the page despite the failed certificate check.
                        sslErrorHandler.proceed();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sslErrorHandler.cancel();
                    }
                });
                // The back key or a tap outside the dialog cancels the load as well.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        sslErrorHandler.cancel();
                    }
                });
                alertDialog.show();

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url)
            {
                // Loading the new address in this same view and returning true keeps navigation
                // inside the app instead of handing the link elsewhere.
                wv.loadUrl(url);
                return true;
            }
        });
        // Runs after the client is set, so the very first load already gets the authentication and
        // certificate handling above.
        webView.loadUrl(startUrl);
    }



}
