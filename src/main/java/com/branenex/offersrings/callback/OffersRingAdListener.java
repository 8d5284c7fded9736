/*
 * Callback pair for a native ads fetch: onAdsLoaded receives the fetched list and onError the
 * failure.
 */
package com.branenex.offersrings.callback;

import com.branenex.offersrings.entity.OffersRingAd;

import java.util.List;

/**
 * Native ads loading callback.
 */
public interface OffersRingAdListener {

    void onAdsLoaded(List<OffersRingAd> ads);

    void onError(Throwable e);
}
