/*
 * Stand-in for Pubnative's ad model (Pubnative's SDK is not served, and an ad network is not
 * rebuilt): only what PubnativeHelper and the SDK's PubnativeWrapper call, written from them. The ad
 * is the JSON the SDK's ad server hands as the network's parameters. startTracking makes the view
 * clickable and, once it has been shown for the ad's viewMs, sends the ad's impressionUrl on a
 * thread and then tells the listener of the impression; a click opens the ad's clickUrl (the
 * network's click tracking) and tells the listener. stopTracking ends both.
 */
package net.pubnative.sdk.core.request;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class PNAdModel {
    public interface Listener {
        void onPNAdImpression(PNAdModel model);

        void onPNAdClick(PNAdModel model);
    }

    protected final JSONObject ad;
    private Listener listener;
    private ViewGroup view;
    private boolean impressed;
    private final Runnable impression = new Runnable() {
        @Override
        public void run() {
            if (!view.isShown()) {
                view.postDelayed(this, 250);
                return;
            }
            impressed = true;
            new Thread(() -> {
                try {
                    ((HttpURLConnection) new URL(ad.optString("impressionUrl")).openConnection()).getResponseCode();
                } catch (IOException e) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (view != null && listener != null) {
                        listener.onPNAdImpression(PNAdModel.this);
                    }
                });
            }).start();
        }
    };

    protected PNAdModel(JSONObject ad) {
        this.ad = ad;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getTitle() {
        return ad.optString("title", null);
    }

    public String getDescription() {
        return ad.optString("description", null);
    }

    public String getCallToAction() {
        return ad.optString("cta", null);
    }

    public float getStarRating() {
        return (float) ad.optDouble("rating", 0);
    }

    public void startTracking(ViewGroup view) {
        stopTracking();
        this.view = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.optString("clickUrl")))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                if (listener != null) {
                    listener.onPNAdClick(PNAdModel.this);
                }
            }
        });
        if (!impressed) {
            view.postDelayed(impression, ad.optInt("viewMs"));
        }
    }

    public void stopTracking() {
        if (view != null) {
            view.removeCallbacks(impression);
            view.setOnClickListener(null);
            view = null;
        }
    }
}
