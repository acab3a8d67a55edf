/*
 * Checks the app's screen flow under Robolectric. SplashActivity routes by whether
 * READ_PHONE_STATE is granted. WelcomeActivity's three slides ask for the permission and restart
 * the intro when it is missing. ServerListActivity shows seven servers behind a dialog that closes
 * it, and MainActivity's server button opens that list. The next screen is always read from the
 * intent Robolectric records, never launched.
 */
package net.rennolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Waits for the splash thread to start the next screen and finish. */
    private Intent nextStarted(android.app.Activity activity) throws InterruptedException {
        // Polls up to 40 times 100 ms until the splash finishes, since its work runs on its own
        // thread. It returns null when no screen was started.
        for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void splashOpensIntroWithoutPermissionAndMainScreenWithIt() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = nextStarted(splash);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Granting only after the first run shows that the permission alone changes where the
        // splash goes.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        splash = Robolectric.setupActivity(SplashActivity.class);
        next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void introShowsThreeSlidesAsksOnPhoneSlideAndDoneDependsOnPermission() throws Exception {
        WelcomeActivity intro = Robolectric.setupActivity(WelcomeActivity.class);
        List<Fragment> slides = intro.getSlides();
        assertEquals(3, slides.size());
        assertEquals("Welcome", slides.get(0).getArguments().getString("title"));
        assertEquals("Phone access", slides.get(1).getArguments().getString("title"));
        assertEquals("All set", slides.get(2).getArguments().getString("title"));

        intro.getPager().setCurrentItem(1);
        // Pressing next while the phone slide is current makes the intro request READ_PHONE_STATE.
        intro.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);

        // Leaving the phone slide without the permission restarts the intro.
        intro.onSlideChanged(slides.get(1), slides.get(2));
        assertTrue(intro.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        intro = Robolectric.setupActivity(WelcomeActivity.class);
        // Done without the permission sends the user back to the intro, not to MainActivity.
        intro.onDonePressed(intro.getSlides().get(2));
        assertEquals(WelcomeActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        intro = Robolectric.setupActivity(WelcomeActivity.class);
        intro.onDonePressed(intro.getSlides().get(2));
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverListShowsSevenServersBehindDialog() {
        ServerListActivity list = Robolectric.setupActivity(ServerListActivity.class);
        ListView view = list.findViewById(R.id.serverList);
        assertEquals(7, view.getAdapter().getCount());
        // Position 6 is the seventh and last row.
        TextView name = view.getAdapter().getView(6, null, view).findViewById(R.id.serverName);
        assertEquals("Greece 02", name.getText().toString());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Not Available Yet!", shadowOf(dialog).getTitle().toString());
        // The neutral button finishes the list once the looper has run.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
    }

    @Test
    public void mainScreenOpensServerList() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.serverButton).performClick();
        assertEquals(ServerListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
