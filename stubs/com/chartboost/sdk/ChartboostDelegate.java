// Stand-in for the Chartboost ad service's delegate: what the Chartboost stand-in asks and tells its app.
package com.chartboost.sdk;

public interface ChartboostDelegate {
    boolean shouldDisplayInterstitial(String location);

    boolean shouldRequestInterstitial(String location);

    boolean shouldDisplayLoadingViewForMoreApps();

    boolean shouldRequestMoreApps();

    boolean shouldDisplayMoreApps();

    void didFailToLoadInterstitial(String location);

    void didFailToLoadMoreApps();

    void didCacheInterstitial(String location);

    void didCacheMoreApps();

    void didDismissInterstitial(String location);

    void didDismissMoreApps();

    void didCloseInterstitial(String location);

    void didCloseMoreApps();

    void didClickInterstitial(String location);

    void didClickMoreApps();

    void didShowInterstitial(String location);

    void didShowMoreApps();

    boolean shouldRequestInterstitialsInFirstSession();
}
