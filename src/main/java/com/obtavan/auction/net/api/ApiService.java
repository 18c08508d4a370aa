/*
 * Retrofit interface for the app server and the third-party login hosts: annotated paths resolve
 * against the client's base URL, while the @Url methods take a full address.
 */
package com.obtavan.auction.net.api;

import com.obtavan.auction.model.AccountModel.WBUserInfoModel;
import com.obtavan.auction.model.AccountModel.WXUserInfoModel;
import com.obtavan.auction.model.AccountModel.WxTokenModel;
import com.obtavan.auction.model.AreaModel;
import com.obtavan.auction.model.HomeModel;
import com.obtavan.auction.model.ReGoodsModel;
import com.obtavan.auction.model.StartUpModel;
import com.obtavan.auction.model.StateModel;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {

    @GET("startup")
    Call<StartUpModel> getStartUp(@Query("appKey") String appKey, @Query("appVersion") String appVersion);

    /**
     * deviceInfo travels in a header; Retrofit leaves out any query or header whose value is null,
     * so inviteCode may be null.
     */
    @GET("home")
    Call<HomeModel> getHome(@Header("deviceInfo") String deviceInfo, @Query("appKey") String appKey,
                            @Query("appVersion") String appVersion, @Query("deviceId") String deviceId,
                            @Query("sendDeviceInfo") boolean sendDeviceInfo, @Query("inviteCode") String inviteCode);

    @GET("area")
    Call<AreaModel> getArea(@Query("appKey") String appKey, @Query("appVersion") String appVersion,
                            @Query("channel") String channel, @Query("deviceId") String deviceId);

    @GET("goods")
    Call<ReGoodsModel> getReGoods(@Query("appKey") String appKey, @Query("appVersion") String appVersion,
                                  @Query("deviceId") String deviceId, @Query("channel") String channel,
                                  @Query("recommend") boolean recommend);

    /**
     * The caller builds the full WeChat or Weibo URL, query included, so no base path is used.
     */
    @GET
    Call<WxTokenModel> getWxToken(@Url String url);

    @GET
    Call<WXUserInfoModel> getWxUserInfo(@Url String url);

    @GET
    Call<WBUserInfoModel> getWbUserInfo(@Url String url);

    /**
     * Each map key becomes a part name and each body becomes that part's content, which lets
     * WriteOrderActivity send any set of fields and files in one POST.
     */
    @Multipart
    @POST("upload")
    Call<StateModel> uploadState(@PartMap Map<String, RequestBody> params);
}
