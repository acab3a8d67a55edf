/*
 * Defers building a web view until call() runs: the constructor only stores eleven values, and
 * call() passes them to gu.a, wraps the resulting view in a zzarh, and attaches a zzaqo chrome
 * client and a zzasj client built on that wrapper.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.internal.zzbo;

import java.util.concurrent.Callable;

final class gt implements Callable {
    private final Context context;
    private final zzasi settings;
    private final String contentUrl;
    private final boolean flagD;
    private final boolean flagE;
    private final zzci configF;
    private final zzang configG;
    private final zznx configH;
    private final zzbo configI;
    private final com.google.android.gms.ads.internal.zzw configJ;
    private final zzhs configK;

    gt(Context context, zzasi settings, String contentUrl, boolean flagD, boolean flagE, zzci configF,
                    zzang configG, zznx configH, zzbo configI, com.google.android.gms.ads.internal.zzw configJ,
                    zzhs configK) {
        this.context = context;
        this.settings = settings;
        this.contentUrl = contentUrl;
        this.flagD = flagD;
        this.flagE = flagE;
        this.configF = configF;
        this.configG = configG;
        this.configH = configH;
        this.configI = configI;
        this.configJ = configJ;
        this.configK = configK;
    }

    @Override
    public final Object call() {
        // Arguments go to gu.a in constructor order; flagE is used again when building the client.
        gu webView = gu.a(context, settings, contentUrl, flagD, flagE, configF, configG, configH, configI,
                configJ, configK);
        // Callers receive this wrapper rather than the raw view, and both clients are built around
        // it.
        zzarh wrapper = new zzarh(webView);
        zzasj client = new zzasj(wrapper, flagE);
        webView.setWebChromeClient(new zzaqo(wrapper));
        // The same client is registered once for each listener interface it implements.
        webView.a((zzasx) client);
        webView.a((zzatb) client);
        webView.a((zzata) client);
        webView.a((zzasz) client);
        // Registered without a cast, so the overload for zzasj's own type is chosen.
        webView.a(client);
        return wrapper;
    }
}
