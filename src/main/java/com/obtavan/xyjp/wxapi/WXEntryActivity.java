/*
 * Receives WeChat's replies. onCreate hands the launching intent to the shared WeChat API object,
 * which calls back onReq or onResp on this activity, and then the activity finishes at once
 * without showing a screen. onResp turns an auth reply into a WxLogin broadcast that carries a
 * code, and a share reply into a ShareActivity broadcast that carries the error code. Other reply
 * types are dropped.
 */
package com.obtavan.xyjp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.obtavan.auction.CustomApplication;
import com.obtavan.auction.activity.ShareActivity;
import com.obtavan.auction.login.WxLogin;

/**
 * 微信回调页：登录结果发 WxLogin.ACTION_WX_LOGIN，分享结果发 ShareActivity.ACTION_WEIXIN_SHARE
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomApplication.mWXApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent;
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            intent = new Intent(WxLogin.ACTION_WX_LOGIN);
            String code;
            // The code extra is the real auth code only on success. A user cancel sends "cancel"
            // and every other error sends "error", so receivers must check for these two words
            // before using the value as a code.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                code = ((SendAuth.Resp) resp).code;
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                code = "cancel";
            } else {
                code = "error";
            }
            intent.putExtra("code", code);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            intent = new Intent(ShareActivity.ACTION_WEIXIN_SHARE);
            // The raw errCode is passed on unchanged, so the receiver does its own mapping.
            intent.putExtra("errCode", resp.errCode);
        } else {
            return;
        }
        // The receivers only take broadcasts from this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
