/*
 * Robolectric tests of WebActivity's page loading and of the dialogs its WebViewClient shows for
 * HTTP logins and certificate errors. open sets the static start URL and then builds the activity.
 * Each test takes the client from the WebView's shadow and calls it directly, passing handlers
 * that record only the last choice the dialog made, so assertions read that choice from answer.
 */
package com.tools.netgel.netx;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * proceed stores user and password joined by a slash, for example admin/secret; cancel stores
     * the word cancel.
     */
    private static class Answer extends HttpAuthHandler {
        String answer;

        @Override
        public void proceed(String user, String password) {
            answer = user + "/" + password;
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    /**
     * proceed and cancel each store their own name, so an assertion can tell which one the dialog
     * called.
     */
    private static class SslAnswer extends SslErrorHandler {
        String answer;

        @Override
        public void proceed() {
            answer = "proceed";
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    @Before
    public void setUp() {
        TestSupport.reset();
        // startUrl is static, so it is cleared to keep a value from an earlier test out of a new
        // WebActivity.
        WebActivity.startUrl = null;
    }

    /**
     * Sets startUrl before building, so the activity created inside buildActivity picks it up.
     */
    private WebActivity open(String url) {
        WebActivity.startUrl = url;
        return Robolectric.buildActivity(WebActivity.class).setup().get();
    }

    @Test
    public void helpRowOpensTheHelpPageInWebActivity() throws Exception {
        // The help row's intent is awaited. A WebActivity built from that intent must then load
        // the help page URL into its WebView.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(main);
        main.findViewById(R.id.helpLinearLayout).performClick();
        assertTrue(TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null, 10000));
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("https://sites.google.com/site/netxhelponline/",
                shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void loginDialogPassesTheTypedUserOnOrCancels() {
        WebActivity web = open("http://127.0.0.1/");
        WebView view = web.findViewById(R.id.web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Two logins, the second containing a space and an at sign. Each must reach the handler
        // unchanged and close the dialog, and the activity must stay open afterwards.
        String[][] logins = {{"admin", "secret"}, {"guest", "p@ss word"}};
        for (String[] login : logins) {
            Answer handler = new Answer();
            client.onReceivedHttpAuthRequest(view, handler, "127.0.0.1", "router");
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.usernameEditText)).setText(login[0]);
            ((EditText) dialog.findViewById(R.id.passwordEditText)).setText(login[1]);
            dialog.findViewById(R.id.imageViewSave).performClick();
            assertEquals(login[0] + "/" + login[1], handler.answer);
            assertFalse(dialog.isShowing());
        }
        assertFalse(web.isFinishing());

        // Closing the login dialog instead cancels the request and also finishes the activity.
        Answer handler = new Answer();
        client.onReceivedHttpAuthRequest(view, handler, "127.0.0.1", "router");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.imageViewClose).performClick();
        assertEquals("cancel", handler.answer);
        assertFalse(dialog.isShowing());
        assertTrue(web.isFinishing());
    }

    @Test
    public void sslErrorDialogProceedsOrCancels() {
        WebActivity web = open("https://127.0.0.1/");
        WebView view = web.findViewById(R.id.web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        SslCertificate certificate = new SslCertificate("127.0.0.1", "test", "20200101000000Z", "20300101000000Z");
        // Each case holds an error code, the expected message, the button to press and the
        // expected handler result. The dialog text is that message followed by a fixed question.
        Object[][] cases = {{SslError.SSL_UNTRUSTED, "The certificate authority is not trusted.", DialogInterface.BUTTON_POSITIVE, "proceed"},
                {SslError.SSL_EXPIRED, "The certificate has expired.", DialogInterface.BUTTON_NEGATIVE, "cancel"}};
        for (Object[] c : cases) {
            SslAnswer handler = new SslAnswer();
            client.onReceivedSslError(view, handler, new SslError((Integer) c[0], certificate, "https://127.0.0.1/"));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(c[1] + " Do you want to continue anyway?",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton((Integer) c[2]).performClick();
            // Idling lets the button's click handling reach the handler before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[3], handler.answer);
        }

        // Pressing back on an id-mismatch dialog must count as cancel.
        SslAnswer handler = new SslAnswer();
        client.onReceivedSslError(view, handler, new SslError(SslError.SSL_IDMISMATCH, certificate, "https://127.0.0.1/"));
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", handler.answer);
    }
}
