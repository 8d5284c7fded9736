/*
 * Reports ad impressions to a delivery server over HTTP using Retrofit. The constructor builds the
 * client and the DeliveryApi proxy once. reportImpressions collects ad ids, stamps them with the
 * current time in seconds and passes them through queueImpressions to sendImpressions.
 * sendImpressions posts one ImpressionRecord per id in a single asynchronous request whose outcome
 * is only logged.
 */
package com.branenex.offersrings.impression;

import com.branenex.offersrings.entity.OffersRingAd;
import com.branenex.offersrings.logging.Logger;
import com.branenex.offersrings.main.DeliveryApi;
import com.branenex.offersrings.main.OffersRingSdk;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ImpressionReporter {

    // The system property offersrings.impressions.url points the reporter at another server.
    private String baseUrl = System.getProperty("offersrings.impressions.url", "https://api.adnetwork.example/delivery/");

    private int deliveryType = OffersRingSdk.IMPRESSIONS_MANUAL;

    private Retrofit retrofit;
    private DeliveryApi api;

    public ImpressionReporter() {
        // Runs after field initializers, so baseUrl already holds the property value or the
        // default.
        initApi();
    }

    private void initApi() {
        // Retrofit rejects a base URL that does not end with a slash, so an overriding property
        // value needs the trailing slash.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        api = retrofit.create(DeliveryApi.class);
    }

    /**
     * Отправляет запрос для одного объекта Call
     */
    private void enqueueReport(Call call) {
        // Asynchronous; onResponse fires for every HTTP reply, including error statuses, so those
        // appear only as a logged code.
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                Logger.debug("Report impression: response " + response.code());
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // Network or conversion errors end here; nothing is retried.
                Logger.error("Report impression failure: " + t);
            }
        });
    }

    /**
     * Only IMPRESSIONS_MANUAL and IMPRESSIONS_NONE are accepted; any other value is ignored.
     */
    public void setDeliveryType(int type) {
        if (type == OffersRingSdk.IMPRESSIONS_MANUAL || type == OffersRingSdk.IMPRESSIONS_NONE) {
            this.deliveryType = type;
        }
    }

    public void reportImpressions(List<OffersRingAd> ads, String placement) {
        // Null or empty input sends no request.
        if (ads == null || ads.isEmpty()) {
            Logger.debug("No impressions to report");
            return;
        }

        // Извлекаем ID каждого рекламного объекта
        List<String> lineIds = new ArrayList<>();
        for (OffersRingAd ad : ads) {
            // Ids keep list order and duplicates are kept, one record each.
            lineIds.add(ad.getId());
            Logger.debug("Impression: " + ad.getTitle() + " (" + ad.getId() + ")");
        }

        // Получаем текущий timestamp
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        // Отправляем запрос
        queueImpressions(lineIds, placement, timestamp);
    }

    /**
     * Прямой метод для отправки impressions по списку ID
     */
    public void sendImpressions(List<String> lineIds, String placement, String timestamp) {

        // Unlike reportImpressions, an empty list still posts an empty array.
        ImpressionRecord[] impressionRecords = new ImpressionRecord[lineIds.size()];
        for (int i = 0; i < lineIds.size(); i++) {
            impressionRecords[i] = new ImpressionRecord(
                    lineIds.get(i),
                    placement,
                    timestamp
            );
        }

        // All records share the same placement and timestamp, for example 1234567 ms turns into
        // "1234".
        enqueueReport(api.postImpressions(impressionRecords));
    }

    public void queueImpressions(List<String> lineIds, String placement, String timestamp) {
        // Sends at once; no queue is kept.
        sendImpressions(lineIds, placement, timestamp);
    }
}
