package com.branenex.offersrings.main;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.branenex.offersrings.appwall.AppWallAdsRequest;
import com.branenex.offersrings.appwall.AppWallController;
import com.branenex.offersrings.appwall.AppWallInitListener;
import com.branenex.offersrings.appwall.AppWallListener;
import com.branenex.offersrings.opener.AdOpener;
import com.branenex.offersrings.logging.Logger;
import com.branenex.offersrings.callback.OffersRingAdListener;
import com.branenex.offersrings.entity.OffersRingAd;
import com.branenex.offersrings.entity.OffersRingAdRequest;
import com.branenex.offersrings.impression.ImpressionReporter;

import java.util.Collections;
import java.util.List;

/**
 * SDK entry point
 */
public class OffersRingSdk {

    // Ad impressions tracking modes
    public final static int IMPRESSIONS_AUTO = 1;
    public final static int IMPRESSIONS_MANUAL = 2;
    public final static int IMPRESSIONS_NONE = 3;

    // AppWall variations
    public final static int APP_WALL_TYPE_LIST = 0;
    public final static int APP_WALL_TYPE_TILE = 1;
    /**
     * Null until one of the loadAppWall overloads runs; each later load replaces it with a new
     * controller, so the previous one stops receiving reloads and settings.
     */
    private AppWallController appWall;

    private String appId;

    private AdsLoader adsLoader;

    private String deviceId;

    private ImpressionReporter impressionTracker;

    /**
     * Kept on the SDK so that controllers created after setForceRotation still get the value;
     * every load copies it into the new controller.
     */
    private boolean forceRotation = false;

    /**
     * Null until one of the loadSecondAppWall overloads runs; it shares the loader, impression
     * tracker and app id with the primary AppWall.
     */
    private AppWallController secondAppWall;

    /**
     * Initialize SDK library with host application id.
     *
     * @param appId Application ID
     * @param ctx   Context to load.
     */
    public OffersRingSdk(final String appId, Context ctx) {
        Logger.info("Initializing AdNest");
        // ImageLoader is a process-wide singleton, so it is only initialised once; a second SDK
        // instance or the host app may already have configured it.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(ctx);
            ImageLoader.getInstance().init(config);
        }
        // The initial logging state comes from Logger.isEnabled(ctx); Logger state is static, so
        // it applies to every SDK instance.
        setLoggingEnabled(Logger.isEnabled(ctx));
        this.appId = appId;
        // create loader
        adsLoader = new AdsLoader(this.appId);
        // create impression tracker
        impressionTracker = new ImpressionReporter();
    }

    /**
     * Current timestamp for impressions tracking.
     *
     * @return string with time.
     */
    private String currentTimestamp() {
        // Whole seconds since the epoch as a decimal string, e.g. 1700000000123 ms gives
        // "1700000000".
        return Long.valueOf(System.currentTimeMillis() / 1000).toString();
    }

    /**
     * Returns current device identifier.
     *
     * @param ctx Context to load.
     * @return device ID element.
     */
    private String getDeviceId(Context ctx) {
        // Looked up once and cached, so the context of the first call decides the value and later
        // contexts are ignored.
        if (deviceId == null) {
            deviceId = DeviceIdProvider.getDeviceId(ctx);
        }
        return deviceId;
    }

    /**
     * Changes the impression tracking mode of the AppWall.
     *
     * @param impressionMode current impression tracking mode.
     * @see AppWallController#setImpressionMode(int)
     */
    public void changeAppWallImpressionTrackingMode(int impressionMode) {
        // Call only after loadAppWall, because appWall is null until then. The mode is one of the
        // IMPRESSIONS_* constants.
        appWall.setImpressionMode(impressionMode);
    }

    /**
     * Changes the impression tracking mode of native ads.
     *
     * @param impressionMode current impression tracking mode.
     * @see ImpressionReporter#setDeliveryType(int)
     */
    public void changeNativeAdsImpressionTrackingMode(int impressionMode) {
        // The same ImpressionReporter instance is also passed to both AppWall controllers.
        impressionTracker.setDeliveryType(impressionMode);
    }

    /**
     * Changes the impression tracking mode of the secondary AppWall.
     *
     * @param impressionMode current impression tracking mode.
     * @see AppWallController#setImpressionMode(int)
     */
    public void changeSecondAppWallImpressionTrackingMode(int impressionMode) {
        // Call only after loadSecondAppWall, because secondAppWall is null until then.
        secondAppWall.setImpressionMode(impressionMode);
    }

    /**
     * Fetches AppWall offers ads via API.
     *
     * @param ctx                Context to load.
     * @param cfg                Request parameters.
     * @param appWallAdsListener Ad loading callback.
     */
    public void loadAppWall(Context ctx, AppWallAdsRequest cfg, AppWallListener appWallAdsListener) {
        // The rotation flag is applied before the fetch starts, so the first ads are handled with
        // the current setting.
        appWall = new AppWallController(ctx, adsLoader, cfg, appWallAdsListener, impressionTracker, appId);
        appWall.setForceRotation(forceRotation);
        // The fetch is asynchronous, so this returns before any ads are set on the controller.
        reloadAppWall(ctx);
    }

    /**
     * Fetches AppWall offers ads via API.
     *
     * @param ctx                Context to load.
     * @param appWallAdsListener Ad loading callback.
     */
    public void loadAppWall(Context ctx, AppWallListener appWallAdsListener) {
        // This overload passes the cached device id; AdsLoader looks the id up again for every
        // fetch.
        appWall = new AppWallController(ctx, adsLoader, appWallAdsListener, impressionTracker, getDeviceId(ctx), appId);
        appWall.setForceRotation(forceRotation);
        reloadAppWall(ctx);
    }

    /**
     * Fetches ads via API with default params.
     *
     * @param ctx Context to load.
     */
    public void loadNativeAds(Context ctx) {
        adsLoader.fetchDefaultNativeAds(ctx);
    }

    /**
     * Fetches ads via API with default params.
     *
     * @param ctx      Context to load.
     * @param listener Loading callback.
     */
    public void loadNativeAds(Context ctx, OffersRingAdListener listener) {
        adsLoader.loadNativeAdsWithListener(ctx, listener);
    }

    /**
     * Fetches ads via API with additional request parameters.
     *
     * @param ctx            Context to load.
     * @param offersRingAdRequest Request parameters.
     */
    public void loadNativeAds(Context ctx, OffersRingAdRequest offersRingAdRequest) {
        adsLoader.loadNativeAdsWithRequest(ctx, offersRingAdRequest);
    }

    /**
     * Fetches ads via API with additional request parameters.
     *
     * @param ctx            context to load.
     * @param offersRingAdRequest request parameters.
     * @param listener       Loading callback.
     */
    public void loadNativeAds(Context ctx, OffersRingAdRequest offersRingAdRequest, OffersRingAdListener listener) {
        adsLoader.fetchNativeAds(ctx, offersRingAdRequest, listener);
    }

    /**
     * Fetches secondary AppWall offers ads via API.
     *
     * @param ctx                Context to load.
     * @param cfg                Request parameters.
     * @param appWallAdsListener Ad loading callback.
     */
    public void loadSecondAppWall(Context ctx, AppWallAdsRequest cfg, AppWallListener appWallAdsListener) {
        secondAppWall = new AppWallController(ctx, adsLoader, cfg, appWallAdsListener, impressionTracker, appId);
        secondAppWall.setForceRotation(forceRotation);
        reloadSecondAppWall(ctx);
    }

    /**
     * Fetches secondary AppWall offers ads via API.
     *
     * @param ctx                Context to load.
     * @param appWallAdsListener Ad loading callback.
     */
    public void loadSecondAppWall(Context ctx, AppWallListener appWallAdsListener) {
        secondAppWall = new AppWallController(ctx, adsLoader, appWallAdsListener, impressionTracker, getDeviceId(ctx), appId);
        secondAppWall.setForceRotation(forceRotation);
        reloadSecondAppWall(ctx);
    }

    /**
     * Opens the given ad.
     *
     * @param ctx Context to load.
     * @param ad  Ad to open.
     */
    public void loadUrl(Context ctx, OffersRingAd ad) {
        AdOpener opener = new AdOpener(ctx, new AdOpener.AdOpenListener() {
            @Override
            public void onAdOpened() {
                Logger.info("Ad opened");
            }
        });
        // The ad's package is passed alongside the ad itself.
        opener.open(ad.getJavaPackage(), ad);
    }

    /**
     * Opens the given ad.
     *
     * @param ctx        Context to load.
     * @param ad         Ad to open.
     * @param pathToOpen Opening option passed to the ad opener.
     */
    public void loadUrl(Context ctx, OffersRingAd ad, int pathToOpen) {
        // pathToOpen is handed to AdOpener unchanged.
        AdOpener opener = new AdOpener(ctx, new AdOpener.AdOpenListener() {
            @Override
            public void onAdOpened() {
                Logger.info("Ad opened");
            }
        }, pathToOpen);
        opener.open(ad.getJavaPackage(), ad);
    }

    /**
     * Refresh AppWall ad content via asynchronous Delivery API call.
     *
     * @param ctx Context to load.
     */
    public void reloadAppWall(Context ctx) {
        // Requires a prior loadAppWall. The controller's own listener receives the result.
        adsLoader.fetchAppWallAds(ctx, appWall);
    }

    /**
     * Refresh AppWall ad content via asynchronous Delivery API call.
     *
     * @param ctx      Context to load.
     * @param initListener Ad loading callback.
     */
    public void reloadAppWall(Context ctx, AppWallInitListener initListener) {
        // initListener receives the result of this fetch instead of the controller's listener.
        adsLoader.fetchAppWallAdsWithInit(ctx, appWall, initListener);
    }

    /**
     * Refresh secondary AppWall ad content via asynchronous Delivery API call.
     *
     * @param ctx Context to load.
     */
    public void reloadSecondAppWall(Context ctx) {
        adsLoader.fetchAppWallAds(ctx, secondAppWall);
    }

    /**
     * Refresh secondary AppWall ad content via asynchronous Delivery API call.
     *
     * @param ctx         Context to load.
     * @param initListener Ad loading callback.
     */
    public void reloadSecondAppWall(Context ctx, AppWallInitListener initListener) {
        adsLoader.fetchAppWallAdsWithInit(ctx, secondAppWall, initListener);
    }

    /**
     * Reports banners impressions for given ads.
     *
     * @param ctx Context to load.
     * @param ad  Ad to report.
     */
    public void reportImpression(Context ctx, OffersRingAd ad) {
        // Sends the single ad id right away with the current time in seconds.
        impressionTracker.queueImpressions(Collections.singletonList(ad.getId()), appId, currentTimestamp());
    }

    /**
     * Reports banners impressions for each of ads.
     *
     * @param ctx Context to load.
     * @param ads List of ads to report.
     */
    public void reportImpression(Context ctx, List<OffersRingAd> ads) {
        // Hands the ad objects to reportImpressions; no timestamp is added here.
        impressionTracker.reportImpressions(ads, appId);
    }

    /**
     * Sets whether rotation is forced for the AppWalls.
     *
     * @param forceRotation set to <code>true</code> when rotation should be forced.
     */
    public void setForceRotation(boolean forceRotation) {
        // Stored first so that later loads pick up the value; controllers that already exist are
        // updated at once.
        this.forceRotation = forceRotation;
        if (appWall != null) {
            appWall.setForceRotation(forceRotation);
        }
        if (secondAppWall != null) {
            secondAppWall.setForceRotation(forceRotation);
        }
    }

    /**
     * Enables logging of SDK operation.
     *
     * @param value boolean state.
     */
    public void setLoggingEnabled(boolean value) {
        Logger.setEnabled(value);
    }

    /**
     * Opens the AppWall view.
     *
     * @return <code>false</code> when no AppWall was loaded or it could not be shown.
     */
    public boolean showAppWall() {
        // Returns false without touching a controller when no AppWall has been loaded.
        return appWall != null && appWall.canShow();
    }

    /**
     * Opens the secondary AppWall view.
     *
     * @return <code>false</code> when no secondary AppWall was loaded or it could not be shown.
     */
    public boolean showSecondAppWall() {
        return secondAppWall != null && secondAppWall.canShow();
    }
}
