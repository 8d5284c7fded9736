package com.branenex.offersrings.main;

import com.branenex.offersrings.entity.OffersRingAd;

import java.util.List;

/**
 * Body of the Delivery API's offers response.
 */
public class AdsResponse {

    private List<OffersRingAd> ads;

    public List<OffersRingAd> getAds() {
        return ads;
    }
}
