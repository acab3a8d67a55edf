/*
 * Runs a three-slide introduction and obtains READ_PHONE_STATE before moving on. The permission
 * request is attached to the second slide through AppIntro's askForPermissions, and skipping is
 * disabled so every slide must be passed. Leaving the phone slide without the permission restarts
 * this activity with transitions suppressed, returning the user to the first slide. Pressing Done
 * starts MainActivity if the permission is granted, otherwise it starts this activity again.
 */
package net.rennolio.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntro2Fragment;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class WelcomeActivity extends AppIntro2 {
    Intent nextIntent;
    /**
     * Kept as fields so onSlideChanged can recognise the phone slide by reference.
     */
    private AppIntroFragment welcomeSlide, phoneSlide, doneSlide;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        MultiDex.install(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        welcomeSlide = AppIntro2Fragment.newInstance(getString(R.string.title_welcome), getString(R.string.msg_welcome), R.mipmap.ic_launcher_foreground, ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        phoneSlide = AppIntro2Fragment.newInstance(getString(R.string.title_phone), getString(R.string.msg_phone), R.drawable.ic_phone_white_48dp, ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        doneSlide = AppIntro2Fragment.newInstance(getString(R.string.title_done), getString(R.string.msg_done), R.drawable.ic_playlist_add_check_white_48dp, ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        addSlide(welcomeSlide);
        addSlide(phoneSlide);
        addSlide(doneSlide);
        // Asks for the permission on slide number 2, which is phoneSlide given the order the
        // slides are added above.
        requestPhoneStatePermission();
        // Hiding skip keeps users from jumping past the permission slide.
        showSkipButton(false);
    }


    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(getApplicationContext(), android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
        // Without the permission the next screen is this activity itself, so the intro starts over
        // instead of reaching MainActivity.
        if (ActivityCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            nextIntent = new Intent(WelcomeActivity.this, WelcomeActivity.class);
        }else {
            nextIntent = new Intent(WelcomeActivity.this, MainActivity.class);
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            startActivity(nextIntent, bundle);
            finish();
        }else{
            startActivity(nextIntent);
            finish();
        }
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment){
        super.onSlideChanged(oldFragment,newFragment);
        // Reference comparison against the stored field; this fires whenever the phone slide is
        // left in either direction while the permission is still missing.
        if((oldFragment==phoneSlide) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ){
            // Reuses the launching intent so the restarted activity gets the same extras.
            Intent i = getIntent();
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            // Zero animations on both sides of finish and startActivity, plus
            // FLAG_ACTIVITY_NO_ANIMATION, keep the restart from showing a transition.
            overridePendingTransition(0, 0);
            startActivity(i);
            overridePendingTransition(0, 0);
        }
    }

    public void requestPhoneStatePermission() {
       askForPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
    }

}
