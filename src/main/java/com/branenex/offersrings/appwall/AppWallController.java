package com.branenex.offersrings.appwall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.branenex.offersrings.entity.OffersRingAd;
import com.branenex.offersrings.impression.ImpressionReporter;
import com.branenex.offersrings.main.AdsLoader;
import com.branenex.offersrings.main.OffersRingSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one AppWall's request, listener and ads, and shows the wall over the host Activity.
 */
public class AppWallController {

    private final Context context;
    private final AppWallAdsRequest request;
    private final AppWallListener listener;
    private final ImpressionReporter impressionReporter;
    private final String appId;

    private int impressionMode = OffersRingSdk.IMPRESSIONS_AUTO;
    private boolean forceRotation = false;
    private int rotation = 0;

    /**
     * Set from the loader's callback thread, read when the wall is shown.
     */
    private volatile List<OffersRingAd> ads;

    public AppWallController(Context ctx, AdsLoader adsLoader, AppWallAdsRequest request, AppWallListener listener,
                             ImpressionReporter impressionReporter, String appId) {
        this.context = ctx;
        this.request = request;
        this.listener = listener;
        this.impressionReporter = impressionReporter;
        this.appId = appId;
    }

    /**
     * An AppWall with the default request. The loader looks the device id up for every fetch.
     */
    public AppWallController(Context ctx, AdsLoader adsLoader, AppWallListener listener,
                             ImpressionReporter impressionReporter, String deviceId, String appId) {
        this(ctx, adsLoader, new AppWallAdsRequest(), listener, impressionReporter, appId);
    }

    public AppWallListener getListener() {
        return listener;
    }

    public AppWallAdsRequest getRequest() {
        return request;
    }

    /**
     * Keeps the fetched ads and tells the listener that the wall can be shown. With forced
     * rotation, each fetch moves the ads one more place round, so another ad comes first.
     */
    public void setAds(List<OffersRingAd> ads, AppWallInitListener initListener) {
        List<OffersRingAd> received = new ArrayList<OffersRingAd>(ads);
        if (forceRotation) {
            rotation++;
            Collections.rotate(received, -(rotation % received.size()));
        }
        this.ads = received;
        if (initListener != null) {
            initListener.onInitSuccess();
        }
    }

    /**
     * One of the OffersRingSdk.IMPRESSIONS_* constants; only IMPRESSIONS_AUTO reports the shown
     * ads.
     */
    public void setImpressionMode(int impressionMode) {
        this.impressionMode = impressionMode;
    }

    public void setForceRotation(boolean forceRotation) {
        this.forceRotation = forceRotation;
    }

    /**
     * Shows the wall over the host Activity.
     *
     * @return <code>false</code> when no ads have arrived or the context is no Activity.
     */
    public boolean canShow() {
        List<OffersRingAd> shown = ads;
        if (shown == null || shown.isEmpty() || !(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        // Built in code: inflating a RecyclerView needs the support library's own resources.
        RecyclerView wall = new RecyclerView(activity);
        wall.setLayoutManager(request.getAppWallType() == OffersRingSdk.APP_WALL_TYPE_TILE
                ? new GridLayoutManager(activity, 2) : new LinearLayoutManager(activity));
        AppWallAdapter adapter = new AppWallAdapter(activity, request, listener);
        adapter.setAds(new ArrayList<OffersRingAd>(shown));
        wall.setAdapter(adapter);

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(wall);
        dialog.show();

        if (impressionMode == OffersRingSdk.IMPRESSIONS_AUTO) {
            impressionReporter.reportImpressions(shown, appId);
        }
        return true;
    }
}
