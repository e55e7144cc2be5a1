/*
 * Starts the app in its host, Robolectric: launches SplashActivity, lets its LoadTask finish,
 * opens the screen it starts and prints the texts that screen shows.
 * Run: mvn -q test -Dtest=LaunchExample
 */
package com.tools.netgel.netx;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls up to 200 times at 50 ms intervals (about 10 seconds), idling the main looper each
        // time so work posted by the loading task runs, until the splash is finishing.
        for (int i = 0; i < 200 && !splash.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashActivity opened " + next.getComponent().getShortClassName());
        // Builds MainActivity from the intent the splash started, then idles again so posted UI
        // work runs before the tree is printed.
        Activity screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(screen.getWindow().getDecorView(), "");
    }

    /**
     * Walks the view tree depth first, indenting two spaces per level. Non-empty TextView texts
     * print as they are and a Spinner's selected item prints in brackets. A group prints its own
     * line before its children.
     */
    private static void print(View view, String indent) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            System.out.println(indent + "[" + ((Spinner) view).getSelectedItem() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
