package com.branenex.offersrings.main;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;

import com.branenex.offersrings.appwall.AppWallAdsRequest;
import com.branenex.offersrings.appwall.AppWallController;
import com.branenex.offersrings.appwall.AppWallInitListener;
import com.branenex.offersrings.logging.Logger;
import com.branenex.offersrings.callback.OffersRingAdListener;
import com.branenex.offersrings.entity.OffersRingAd;
import com.branenex.offersrings.entity.OffersRingAdRequest;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Performs ad content fetching via API calls.
 */
public class AdsLoader {

    /**
     * Built once per loader and shared by AppWall and native requests.
     */
    private DeliveryApi api;
    private String appId;

    public AdsLoader(String appId) {
        this.appId = appId;
        initApi();
    }

    /**
     * Extracts list of ads from successful Delivery API response.
     *
     * @param response API response.
     * @return list of ads extracted from a response.
     */
    @NonNull
    public static List<OffersRingAd> extractAds(AdsResponse response) {
        // Never returns null: a null response or a null ad list gives an empty list. Titles and
        // descriptions are HTML-decoded in place on the ad objects, e.g. "Tom &amp; Jerry" becomes
        // "Tom & Jerry".
        Logger.info("AppWall runnable: handleResponse - " + response);
        List<OffersRingAd> ads = null;
        if (response != null) {
            ads = response.getAds();
        }
        if (ads == null) {
            Logger.error("AppWall runnable: no ads in response");
            ads = new ArrayList<OffersRingAd>();
        } else {
            Logger.info("AppWall runnable: have some ads");
            for (OffersRingAd ad : ads) {
                Logger.info("AppWall runnable: got into a loop");
                // Null fields are left as they are; only non-null text is decoded.
                if (ad.getTitle() != null)
                    ad.setTitle(Html.fromHtml(ad.getTitle()).toString());
                if (ad.getDescription() != null)
                    ad.setDescription(Html.fromHtml(ad.getDescription()).toString());
            }
            Logger.info("AppWall runnable: returning ads");
        }
        return ads;
    }

    /**
     * Initialize Delivery API object.
     */
    private void initApi() {
        // The Gson converter maps the JSON body onto AdsResponse. The system property
        // offersrings.delivery.url points the loader at another server.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("offersrings.delivery.url", "https://api.delivery.example/api/v1.2/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        api = retrofit.create(DeliveryApi.class);
    }

    public void fetchDefaultNativeAds(Context ctx) {
        // Uses a request with builder defaults; the result is only logged.
        loadNativeAdsWithRequest(ctx, new OffersRingAdRequest.Builder().build());
    }

    /**
     * Starts ad loading call and, after the response is received, updates it
     * within controller and sets up callbacks.
     *
     * @param ctx        Context to load.
     * @param controller AppWall controller.
     */
    public void fetchAppWallAds(Context ctx, final AppWallController controller) {
        // The controller's own listener doubles as the init listener.
        fetchAppWallAdsWithInit(ctx, controller, controller.getListener());
    }

    /**
     * Starts ad loading call and, after the response is received, updates it
     * within controller and sets up callbacks.
     *
     * @param ctx         Context to load.
     * @param controller  AppWall controller.
     * @param initListener Ad loading callback.
     */
    public void fetchAppWallAdsWithInit(Context ctx, final AppWallController controller, final AppWallInitListener initListener) {
        fetchAppWallAdsWithCallback(ctx, controller, initListener, new ResponseRunnable() {
            @Override
            public void run() {
                Logger.info("AppWall runnable: setAds");
                List<OffersRingAd> ads = extractAds(getResponse());
                // With no ads, setAds is not called, so the controller keeps whatever ads it had;
                // only the listener hears of the empty result.
                if (ads.size() > 0) {
                    controller.setAds(ads, initListener);
                } else if (initListener != null) {
                    initListener.onError(new NullPointerException("No ads in server response"));
                }
            }
        });
    }

    /**
     * Starts ad loading call and, after the response is received, updates it
     * within controller and sets up callbacks.
     *
     * @param ctx          Context to load.
     * @param controller   AppWall controller.
     * @param initListener Ad loading callback.
     * @param callback     Runnable that receives the response and runs after the call, or after
     *                     a failure when there is no initListener.
     */
    public void fetchAppWallAdsWithCallback(Context ctx, final AppWallController controller, final AppWallInitListener initListener, final ResponseRunnable callback) {
        // Looked up on every call rather than cached here.
        final String deviceId = DeviceIdProvider.getDeviceId(ctx);
        AppWallAdsRequest request = controller.getRequest();
        Call<AdsResponse> call =
                api.getOffers(deviceId, appId, request.getCategory(), request.getNumberOfAds());

        Logger.info("AppWall offer url: " + call.request().url().toString());
        // enqueue runs the call asynchronously; on Android, Retrofit delivers the callbacks on the
        // main thread.
        call.enqueue(new Callback<AdsResponse>() {
            @Override
            public void onResponse(Call<AdsResponse> call, Response<AdsResponse> response) {
                Logger.info("AppWall response: " + response.code());
                // On a non-success code no response is set, so the runnable sees null and
                // extractAds yields an empty list.
                if (response.isSuccessful()) {
                    AdsResponse ar = response.body();
                    callback.setResponse(ar);
                }
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onFailure(Call<AdsResponse> call, Throwable t) {
                Logger.error("Load AppWall failed: " + t);
                // The failure goes to initListener when there is one; the callback then does not
                // run, so the listener is not told a second time that no ads came.
                if (initListener != null) {
                    initListener.onError(t);
                } else if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Starts a new native ads loading and makes a callback to notify the host app
     * that ad content is ready.
     *
     * @param ctx      Context to load.
     * @param callback Loading callback.
     */
    public void loadNativeAdsWithListener(Context ctx, OffersRingAdListener callback) {
        fetchNativeAds(ctx, new OffersRingAdRequest.Builder().build(), callback);
    }

    /**
     * Starts a new native ads loading with the given request and a callback
     * that only logs the result.
     *
     * @param ctx      Context to load.
     * @param request  Ad request.
     */
    public void loadNativeAdsWithRequest(Context ctx, OffersRingAdRequest request) {
        fetchNativeAds(ctx, request, new AdListenerLogger());
    }

    /**
     * Starts a new native ads loading via Delivery API and passes the loaded
     * ads to the callback.
     *
     * @param ctx      Context to load.
     * @param request  Ad request.
     * @param callback Loading callback.
     */
    public void fetchNativeAds(Context ctx, OffersRingAdRequest request, final OffersRingAdListener callback) {
        final String deviceId = DeviceIdProvider.getDeviceId(ctx);

        Call<AdsResponse> call =
                api.getOffers(deviceId, appId, request.getCategory(), request.getLimit());
        Logger.info("Native offer url: " + call.request().url().toString());
        call.enqueue(new Callback<AdsResponse>() {
            @Override
            public void onResponse(Call<AdsResponse> call, Response<AdsResponse> response) {
                // Only successful responses reach the callback, and the list it gets is never
                // null.
                if (response.isSuccessful()) {
                    AdsResponse res = response.body();
                    if (callback != null) {
                        callback.onAdsLoaded(extractAds(res));
                    }
                }
            }

            @Override
            public void onFailure(Call<AdsResponse> call, Throwable t) {
                Logger.error("Load Native failed: " + t);
                if (callback != null) {
                    callback.onError(t);
                }
            }
        });
    }

    /**
     * Runnable that carries the API response it handles.
     */
    public static abstract class ResponseRunnable implements Runnable {
        /**
         * Null until setResponse is called, which happens only for a successful response before
         * run.
         */
        private AdsResponse response;

        public AdsResponse getResponse() {
            return response;
        }

        public void setResponse(AdsResponse response) {
            this.response = response;
        }
    }
}
