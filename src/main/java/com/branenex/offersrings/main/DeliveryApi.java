package com.branenex.offersrings.main;

import com.branenex.offersrings.impression.ImpressionRecord;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Delivery API: offers and impressions. A null category is left out of the query.
 */
public interface DeliveryApi {

    @GET("offers")
    Call<AdsResponse> getOffers(@Query("device_id") String deviceId, @Query("app_id") String appId,
                                @Query("category") String category, @Query("limit") int limit);

    @POST("impressions")
    Call<Object> postImpressions(@Body ImpressionRecord[] impressionRecords);
}
