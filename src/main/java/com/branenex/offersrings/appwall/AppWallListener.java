package com.branenex.offersrings.appwall;

/**
 * AppWall callbacks: the fetch result, and taps on the wall's ads.
 */
public interface AppWallListener extends AppWallInitListener {

    void onAdClicked(String title);

    void onAdOpened(String title);
}
