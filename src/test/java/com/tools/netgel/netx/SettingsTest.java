/*
 * Robolectric tests of the settings screen. Each test builds a real SettingsActivity and drives
 * its spinners, checkboxes, scan field and rows with clicks. It then checks what
 * NetXDatabaseHelper stored, what NetXApp holds, and which activities or services were started or
 * stopped. setUp clears the shared singletons first, because the assertions read the same database
 * and app instances that the activities use. The restart test goes on through SplashActivity into
 * a new MainActivity, so the chosen language, theme and style are checked as the restarted app
 * applies them.
 */
package com.tools.netgel.netx;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Needed before each test, because the tests change stored values and static fields that would
     * otherwise carry over into the next test.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Selects an entry without opening the dropdown: it asks the spinner's adapter for a fresh row
     * view at position (convertView is null) and clicks the inner view rowId. Idling the main
     * looper afterwards runs any work the click posted before the next choice is made.
     */
    private static void choose(SettingsActivity settings, int spinnerId, int rowId, int position) {
        CustomSpinnerWithClick spinner = settings.findViewById(spinnerId);
        spinner.getAdapter().getView(position, null, spinner).findViewById(rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks language, then theme, then style by position on a new SettingsActivity and presses the
     * back image. In the test below this leaves an AlertDialog open, and the caller presses one of
     * its buttons.
     */
    private static SettingsActivity chooseAndLeave(int language, int theme, int style) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        choose(settings, R.id.spinnerLanguage, R.id.linearLayoutLanguage, language);
        choose(settings, R.id.spinnerTheme, R.id.linearLayoutTheme, theme);
        choose(settings, R.id.spinnerStyle, R.id.styleTextView, style);
        settings.findViewById(R.id.imageViewBack).performClick();
        return settings;
    }

    @Test
    public void restartButtonSavesLanguageThemeAndStyleAndTheRestartedAppUsesThem() throws Exception {
        // Each round holds the language position, the expected language tag, the theme position,
        // the expected text colour, the style position and the expected background colour. For
        // example, round one picks language 9 and expects it-IT, theme 2 with dark_blue text, and
        // style 1 with dark_background.
        Object[][] rounds = {{9, "it-IT", 2, R.color.dark_blue, 1, R.color.dark_background},
                {2, "de-DE", 0, R.color.dark_orange, 0, R.color.light_background}};
        // main is reassigned to the restarted MainActivity at the end of each round, so the next
        // round reads started intents and resources through the new instance.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NetXDatabaseHelper db = NetXDatabaseHelper.getInstance(main);
        for (Object[] round : rounds) {
            // The values stored before the round, which the cancelled pass must leave unchanged.
            String oldLanguage = db.getLanguage();
            int oldTheme = db.getTheme();
            int oldStyle = db.getStyle();

            // First pass: the same choices, answered with the negative button. The screen still
            // finishes, but nothing is stored and no activity is started.
            SettingsActivity cancelled = chooseAndLeave((Integer) round[0], (Integer) round[2], (Integer) round[4]);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(cancelled.isFinishing());
            assertEquals(oldLanguage, db.getLanguage());
            assertEquals(oldTheme, (int) db.getTheme());
            assertEquals(oldStyle, db.getStyle());
            assertNull(shadowOf(main).getNextStartedActivity());

            // Second pass: the same choices, confirmed with the positive button. The next started
            // activity must be SplashActivity.
            SettingsActivity confirmed = chooseAndLeave((Integer) round[0], (Integer) round[2], (Integer) round[4]);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(confirmed.isFinishing());
            Intent restart = shadowOf(main).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

            // The splash is built from the restart intent and polled for up to 10 seconds until it
            // finishes. The intent it then starts builds the new MainActivity.
            final Activity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
            assertTrue(TestSupport.waitFor(() -> splash.isFinishing(), 10000));
            main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
            // The restarted app must report the chosen tag, put it first in the configuration's
            // locales, and use the colours expected for the chosen theme and style.
            NetXApp app = NetXApp.getInstance(main);
            assertEquals(round[1], app.getLanguageTag());
            assertEquals(Locale.forLanguageTag((String) round[1]), main.getResources().getConfiguration().getLocales().get(0));
            assertEquals(main.getResources().getColor((Integer) round[3]), app.getThemeColors().textColor);
            assertEquals(main.getResources().getColor((Integer) round[5]), app.getThemeColors().backgroundColor);
        }
    }

    /**
     * Three rounds: a number, zero, and non-numeric text. The saved array expects abc to be stored
     * as 0.
     */
    @Test
    public void scanIntervalIsSavedOnLeavingAndStartsOrStopsTheMonitor() {
        String[] texts = {"30", "0", "abc"};
        int[] saved = {30, 0, 0};
        ShadowApplication application = shadowOf((Application) RuntimeEnvironment.getApplication());
        NetXDatabaseHelper db = NetXDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < texts.length; i++) {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            EditText field = settings.findViewById(R.id.editTextWifiScan);
            // The field shows whatever the previous round stored, since nothing is reset between
            // rounds: round two starts with 30 and round three with 0.
            assertEquals(String.valueOf(db.getWifiScanInterval()), field.getText().toString());
            field.setText(texts[i]);
            // The last round leaves through the back key instead of the back image, so both exit
            // paths must store the value.
            if (i == 2) {
                settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                settings.findViewById(R.id.imageViewBack).performClick();
            }
            assertTrue(settings.isFinishing());
            assertEquals(saved[i], (int) db.getWifiScanInterval());
            // A non-zero interval must start NetworkMonitorService and stop nothing; zero must
            // stop it and start nothing. The getNext calls consume the recorded intents, so each
            // round sees only its own.
            Intent started = application.getNextStartedService();
            Intent stopped = application.getNextStoppedService();
            Intent used = saved[i] != 0 ? started : stopped;
            assertNull(saved[i] != 0 ? stopped : started);
            assertEquals(NetworkMonitorService.class.getName(), used.getComponent().getClassName());
        }
    }

    /**
     * Checkbox clicks are stored at once, without leaving the screen. The first clicks write 1 to
     * the database and to NetXApp, and the second clicks write 0.
     */
    @Test
    public void togglesAreSavedAtOnceAndRowsCallTheirHandlers() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        NetXDatabaseHelper db = NetXDatabaseHelper.getInstance(settings);
        ((CheckBox) settings.findViewById(R.id.checkBoxHideMACAddress)).performClick();
        ((CheckBox) settings.findViewById(R.id.checkBoxHideLog)).performClick();
        assertEquals(1, db.getHideMACAddress());
        assertEquals(1, db.getHideLog());
        assertEquals(1, NetXApp.getInstance(settings).getHideMACAddress());
        assertEquals(1, NetXApp.hideLog);

        // A second instance must show both boxes checked, which proves the stored values are read
        // back into the checkboxes.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox hideMac = again.findViewById(R.id.checkBoxHideMACAddress);
        CheckBox hideLog = again.findViewById(R.id.checkBoxHideLog);
        assertTrue(hideMac.isChecked() && hideLog.isChecked());
        hideMac.performClick();
        hideLog.performClick();
        assertEquals(0, db.getHideMACAddress());
        assertEquals(0, db.getHideLog());
        assertEquals(0, NetXApp.getInstance(settings).getHideMACAddress());
        assertEquals(0, NetXApp.hideLog);

        // Each row click is checked through the next started intent. About and port settings open
        // their activities, rate sends a VIEW intent, and mail wraps a SENDTO mailto intent in a
        // chooser.
        final ShadowActivity shadow = shadowOf(again);
        again.findViewById(R.id.linearLayoutAbout).performClick();
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        again.findViewById(R.id.linearLayoutEditPorts).performClick();
        assertEquals(PortSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        again.findViewById(R.id.linearLayoutRate).performClick();
        Intent rate = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.tools.netgel.netx", rate.getDataString());
        again.findViewById(R.id.linearLayoutMail).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("developer@mail.example", mail.getData().getSchemeSpecificPart());
        ((LinearLayout) again.findViewById(R.id.linearLayoutPrivacyPolicy)).performClick();
        // The privacy row's intent is awaited with waitFor instead of being read right after the
        // click. After all the row clicks the screen must still be open.
        assertTrue(TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null, 10000));
        Intent privacy = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://privacy.example/policy/", privacy.getDataString());
        assertFalse(again.isFinishing());
    }
}
