// Stand-in for the Chartboost ad service (not rebuilt): interstitials load on the main looper, fail without an app id
// and signature, and show as a plain dialog titled with their location, whose buttons click or close them.
package com.chartboost.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    private static Chartboost shared;
    private final Set<String> cached = new HashSet<>();
    private Activity activity;
    private String appId;
    private String appSignature;
    private ChartboostDelegate delegate;

    public static Chartboost sharedChartboost() {
        if (shared == null) {
            shared = new Chartboost();
        }
        return shared;
    }

    public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
        this.activity = activity;
        this.appId = appId;
        this.appSignature = appSignature;
        this.delegate = delegate;
        cached.clear();
    }

    public void onStart(Activity activity) {
        this.activity = activity;
    }

    /**
     * An empty body in this stub, whereas the Chartboost SDK uses this call to report the start of
     * a user session to its service.
     */
    public void startSession() {
    }

    public boolean hasCachedInterstitial(String location) {
        return cached.contains(location);
    }

    public void cacheInterstitial(String location) {
        load(location, false);
    }

    public void showInterstitial(String location) {
        load(location, true);
    }

    private void load(final String location, final boolean show) {
        if (!delegate.shouldRequestInterstitial(location)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSignature)) {
                    delegate.didFailToLoadInterstitial(location);
                } else if (!show) {
                    cached.add(location);
                    delegate.didCacheInterstitial(location);
                } else if (delegate.shouldDisplayInterstitial(location)) {
                    cached.remove(location);
                    display(location);
                }
            }
        });
    }

    /**
     * Open and Close call only didClickInterstitial or didCloseInterstitial here, while the
     * Chartboost SDK also calls didDismissInterstitial when an interstitial leaves the screen
     * either way.
     */
    private void display(final String location) {
        new AlertDialog.Builder(activity).setTitle(location)
                .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.didClickInterstitial(location);
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.didCloseInterstitial(location);
                    }
                })
                .show();
        delegate.didShowInterstitial(location);
    }
}
