/*
 * Receives the WeChat SDK's result intent through IWXAPI.handleIntent, which reports back through
 * onReq and onResp, and finishes right away. A successful authorization response has its code
 * exchanged for the user's profile. The profile is stored as the current user in AppContext, and
 * StartActivity is opened with the login type and openid.
 */
package com.evvito.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvito.Entity.User;
import com.evvito.StartActivity;
import com.evvito.context.AppContext;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import wechat.WeChatStandIn;

/**
 * 微信授权登录的回调：用授权码换取openid和微信资料，交给StartActivity登录
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private String WX_APP_ID = "YOUR_WX_APP_ID";
    private IWXAPI WXapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXapi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        WXapi.handleIntent(getIntent(), this);
        // The activity has no screen of its own and is closed right after handing over the intent.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Share results, cancelled or denied authorizations and any other responses are ignored.
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            try {
                // 用授权码换取openid和用户的微信资料
                JSONObject info = WeChatStandIn.userInfo(WX_APP_ID, ((SendAuth.Resp) baseResp).code);
                User user = new User();
                // A missing key throws JSONException, so no user is stored and StartActivity is
                // not opened.
                user.setNickname(info.getString("nickname"));
                user.setHeadimg(info.getString("headimgurl"));
                user.setSex(info.getInt("sex") + "");
                AppContext.setUser(user);
                Intent intent = new Intent(this, StartActivity.class);
                // StartActivity reads the login type "WX" and the openid from these extras.
                intent.putExtra("loginflag", "WX").putExtra("weixin_openid", info.getString("openid"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
