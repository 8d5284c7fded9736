package com.branenex.offersrings.appwall;

/**
 * Result of an AppWall fetch.
 */
public interface AppWallInitListener {

    /**
     * Ads arrived and the AppWall can be shown.
     */
    void onInitSuccess();

    /**
     * The fetch failed or gave no ads.
     */
    void onError(Throwable e);
}
