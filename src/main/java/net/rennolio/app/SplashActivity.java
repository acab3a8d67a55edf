/*
 * Holds a splash layout for about one second on a background thread, then picks the next screen.
 * If READ_PHONE_STATE is not yet granted it starts WelcomeActivity, otherwise MainActivity. On
 * Jelly Bean and later it uses a fade-in/fade-out transition. The splash always finishes itself
 * after starting the next screen, whether the wait ends normally or by interruption.
 */
package net.rennolio.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {


     /**
      * Gates the waiting loop: while true ticks accumulate, and once false the loop stops at its
      * next check.
      */
     protected boolean running = true;
     /**
      * Total wait in milliseconds, counted in 100 ms steps by the loop below.
      */
     protected int splashDelay = 1000;
     Intent nextIntent;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        MultiDex.install(this);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Thread t = new Thread() {
             @Override
             public void run() {
                int splashTick = 0;
                try {
                    // With splashDelay 1000 the loop sleeps ten times: ticks go 100, 200, … 1000,
                    // and the condition fails on reaching 1000.
                    while(running && (splashTick < splashDelay)) {
                        sleep(100);
                        // If running was cleared during the sleep, the tick is not added and the
                        // loop exits on the running check.
                        if(running) {
                            splashTick += 100;
                        }
                    }
                } catch (InterruptedException e) {
                    // do nothing
                } finally {
                    // Placed in finally so navigation happens even when the sleep is interrupted.
                    Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(getApplicationContext(), android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
                    if (ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        nextIntent = new Intent(SplashActivity.this, WelcomeActivity.class);
                    }else {
                        nextIntent = new Intent(SplashActivity.this, MainActivity.class);
                    }

                    // The startActivity overload that takes an options bundle exists only from
                    // Jelly Bean, so older versions start without the fade.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        startActivity(nextIntent, bundle);
                        finish();
                    }else{
                        startActivity(nextIntent);
                        finish();
                    }
                }
            }
        };
        t.start();
    }
}
