/*
 * Exposes one method per backend call. Each method builds a Retrofit Call from ApiService, records
 * it in the inherited requests map under its response type, and enqueues it with an ApiCallback.
 * That callback removes the entry and forwards the outcome to the caller's ResultCallback. The map
 * holds one call per type, so a second fetch of the same type replaces the first entry, and
 * cancelRequest and hasRequest then see only the newer call. The WeChat and Weibo calls pass
 * complete URLs built here.
 */
package com.obtavan.auction.net;

import android.content.ClipboardManager;
import android.content.Context;

import com.common.log.Logger;
import com.google.gson.Gson;
import com.obtavan.auction.CustomApplication;
import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.config.ShareConfig;
import com.obtavan.auction.model.AccountModel.WBUserInfoModel;
import com.obtavan.auction.model.AccountModel.WXUserInfoModel;
import com.obtavan.auction.model.AccountModel.WxTokenModel;
import com.obtavan.auction.model.AreaModel;
import com.obtavan.auction.model.DeviceInfoModel;
import com.obtavan.auction.model.HomeModel;
import com.obtavan.auction.model.ReGoodsModel;
import com.obtavan.auction.model.StartUpModel;
import com.obtavan.auction.model.StateModel;
import com.obtavan.auction.net.api.ApiService;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;

public class ApiClient extends RetrofitClient {
    private static ApiClient instance;

    /**
     * A lazily created singleton guarded by double-checked locking, so all callers share one
     * requests map and one Retrofit instance.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    private ApiService getService() {
        // A new service proxy is made on each call, but the Retrofit behind it is built only once,
        // so AppConfig.baseUrl matters only on first use.
        return createService(ApiService.class, AppConfig.baseUrl);
    }

    public void fetchStartUp(final ResultCallback<StartUpModel> callback) {
        Call<StartUpModel> call = getService().getStartUp(AppConfig.appKey, AppConfig.appVersion);
        requests.put(StartUpModel.class, call);
        call.enqueue(new ApiCallback<StartUpModel>(requests, StartUpModel.class, callback));
    }

    public void fetchHome(final ResultCallback<HomeModel> callback) {
        String head = "";
        // Device info is serialized to JSON and sent only when this is enabled; otherwise an empty
        // string is sent in its place.
        if (AppConfig.sendDeviceInfo) {
            DeviceInfoModel deviceInfo = new DeviceInfoModel();
            head = new Gson().toJson(deviceInfo);
        }
        Logger.json(head);

        String inviteCode = "";
        // Reads the current clipboard text every time home is fetched; when the text is null the
        // invite code stays empty.
        ClipboardManager clipboardManager = (ClipboardManager) CustomApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence text = clipboardManager.getText();
        if (text != null) {
            inviteCode = text.toString().trim();
            // 7-8 letters and digits, mixing both, count as an invite code
            boolean matches = inviteCode.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{7,8}$");
            Logger.e("matches = " + matches);
            // For example ab12cd3 passes. 1234567 (only digits), abcdefgh (only letters) and
            // ab12cd34e (nine characters) all fail and send an empty code. Surrounding whitespace
            // was already trimmed.
            if (!matches)
                inviteCode = "";
            Logger.e("inviteCode = " + inviteCode);
        }

        Call<HomeModel> call = getService().getHome(head, AppConfig.appKey, AppConfig.appVersion, AppConfig.deviceId, AppConfig.sendDeviceInfo, inviteCode);
        requests.put(HomeModel.class, call);
        call.enqueue(new ApiCallback<HomeModel>(requests, HomeModel.class, callback));
    }

    public void fetchArea(final ResultCallback<AreaModel> callback) {
        Call<AreaModel> call = getService().getArea(AppConfig.appKey, AppConfig.appVersion, AppConfig.channel, AppConfig.deviceId);
        requests.put(AreaModel.class, call);
        call.enqueue(new ApiCallback<AreaModel>(requests, AreaModel.class, callback));
    }

    public void fetchReGoods(final ResultCallback<ReGoodsModel> callback) {
        Call<ReGoodsModel> call = getService().getReGoods(AppConfig.appKey, AppConfig.appVersion, AppConfig.deviceId, AppConfig.channel, true);
        requests.put(ReGoodsModel.class, call);
        call.enqueue(new ApiCallback<ReGoodsModel>(requests, ReGoodsModel.class, callback));
    }

    public void fetchWxToken(String code, final ResultCallback<WxTokenModel> callback) {
        // Builds the complete token URL from config values and the one-time code, with grant_type
        // fixed to authorization_code, and hands it to the service method as the request URL.
        String url = ShareConfig.wxTokenUrl + "?appid=" + ShareConfig.wxAppId + "&secret=" + ShareConfig.wxAppSecret + "&code=" + code + "&grant_type=authorization_code";
        Call<WxTokenModel> call = getService().getWxToken(url);
        requests.put(WxTokenModel.class, call);
        call.enqueue(new ApiCallback<WxTokenModel>(requests, WxTokenModel.class, callback));
    }

    public void fetchWxUserInfo(String accessToken, String openId, final ResultCallback<WXUserInfoModel> callback) {
        // Unlike the other third-party calls, this host is fixed here instead of being read from
        // ShareConfig.
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken + "&openid=" + openId;
        Call<WXUserInfoModel> call = getService().getWxUserInfo(url);
        requests.put(WXUserInfoModel.class, call);
        call.enqueue(new ApiCallback<WXUserInfoModel>(requests, WXUserInfoModel.class, callback));
    }

    public void fetchWbUserInfo(String accessToken, String userId, final ResultCallback<WBUserInfoModel> callback) {
        String url = ShareConfig.weiboUserInfoUrl + "?access_token=" + accessToken + "&uid=" + userId;
        Call<WBUserInfoModel> call = getService().getWbUserInfo(url);
        requests.put(WBUserInfoModel.class, call);
        call.enqueue(new ApiCallback<WBUserInfoModel>(requests, WBUserInfoModel.class, callback));
    }

    /**
     * The caller supplies the ready-made map of RequestBody values, and this method sends it
     * unchanged.
     */
    public void uploadState(Map<String, RequestBody> params, final ResultCallback<StateModel> callback) {
        Call<StateModel> call = getService().uploadState(params);
        requests.put(StateModel.class, call);
        call.enqueue(new ApiCallback<StateModel>(requests, StateModel.class, callback));
    }
}
