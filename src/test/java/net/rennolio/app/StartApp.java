/*
 * Walks at most three screens from SplashActivity, printing each one's visible text and then
 * building whichever activity that screen started, using the recorded intent. Each hop waits up to
 * thirty rounds of 100 ms, idling the looper, for a next intent. If none comes, screen becomes
 * null and the walk ends.
 */
package net.rennolio.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric plays the device, SplashActivity is launched, and each
 * screen the app goes to is printed with the text it shows. -Dgrant=true grants READ_PHONE_STATE
 * first. Not part of the test run (the pom leaves it out unless named with -Dtest).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads a JVM system property and is true only when it equals true,
        // ignoring case.
        if (Boolean.getBoolean("grant")) {
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        Activity screen = Robolectric.setupActivity(SplashActivity.class);
        for (int i = 0; screen != null && i < 3; i++) {
            StringBuilder text = new StringBuilder();
            collect(screen.getWindow().getDecorView(), text);
            System.out.println("SCREEN " + screen.getClass().getSimpleName() + ":" + text);
            Intent next = null;
            for (int wait = 0; next == null && wait < 30; wait++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(screen).getNextStartedActivity();
                if (next == null) {
                    Thread.sleep(100);
                }
            }
            // The class named in the intent is loaded by reflection and set up with that same
            // intent, so its extras reach the next screen.
            screen = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /**
     * Walks the tree depth-first over visible views only, so a hidden group hides all its
     * children.
     */
    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews, including unlabeled buttons, add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
