package com.branenex.offersrings.main;

import com.branenex.offersrings.logging.Logger;
import com.branenex.offersrings.callback.OffersRingAdListener;
import com.branenex.offersrings.entity.OffersRingAd;

import java.util.List;

/**
 * Default ad loading callback intended to be used when host app does not need
 * such callback.
 */
class AdListenerLogger implements OffersRingAdListener {
    @Override
    public void onAdsLoaded(List<OffersRingAd> ads) {
        // extractAds never returns null, so the loop needs no guard.
        for (OffersRingAd ad : ads) {
            Logger.info("Ad loaded with title: " + ad.getTitle());
        }
    }

    @Override
    public void onError(Throwable e) {
        // Errors are only printed to stderr; the host app is not notified.
        e.printStackTrace();
    }
}
