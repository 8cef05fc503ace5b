/*
 * Declares the shop's three HTTP endpoints as a Retrofit interface and builds an implementation of
 * it. The base address is read from the shop.api.url system property each time getRetrofit runs,
 * so a change to that property affects only services built afterwards. Every endpoint returns raw
 * JSON for the caller to parse.
 */
package kr.or.garrovik.shop.network.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * 쇼핑몰 API (스플래시, 디바이스 등록, 푸시 읽음)
 */
public interface SplashService {

    /**
     * 쇼핑몰 API 주소. 시스템 속성 shop.api.url 로 다른 서버를 가리킬 수 있다.
     */
    String BASE_URL = "https://shop.coopmarket.example/";

    /**
     * Builds a new Retrofit client on every call. Callbacks are posted to the main looper's
     * Handler, so enqueue callbacks can touch views.
     */
    static SplashService getRetrofit(Context context) {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("shop.api.url", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                // 응답은 메인 스레드에서 처리한다
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(SplashService.class);
    }

    /**
     * Takes no parameters and returns the splash answer as an untyped JsonElement.
     */
    @GET("api/splash")
    Call<JsonElement> getSplashImage();

    /**
     * Sends tokenId and deviceType as form-encoded fields in the POST body.
     */
    @FormUrlEncoded
    @POST("api/device")
    Call<JsonElement> getDeviceRegId(@Field("tokenId") String tokenId, @Field("deviceType") String deviceType);

    /**
     * Sends the pushId and the device's tokenId as form fields to report that a push was read.
     */
    @FormUrlEncoded
    @POST("api/push/read")
    Call<JsonElement> pushReadingCheck(@Field("pushId") String pushId, @Field("tokenId") String tokenId);
}
