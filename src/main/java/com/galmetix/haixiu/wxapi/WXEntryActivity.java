/*
 * Receives callbacks from WeChat. Both a fresh launch and a new intent to an existing instance go
 * to the WeChat API object from HXThirdLoginManager, which calls back onReq or onResp. Requests
 * just close the screen. Responses are posted on the HXEvent bus as an Intent with action
 * hx_weixin_auth_complete, carrying errCode and, for auth responses, the code, and then the screen
 * closes.
 */
package com.galmetix.haixiu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galmetix.haixiu.utils.HXThirdLoginManager;
import com.galmetix.sdk.util.HXEvent;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信授权的回调页：把授权结果（errCode、code）以 hx_weixin_auth_complete 发出
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HXThirdLoginManager.getInstance(this).getWeixin().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent.
        setIntent(intent);
        HXThirdLoginManager.getInstance(this).getWeixin().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent("hx_weixin_auth_complete");
        intent.putExtra("errCode", resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            // Only auth responses add code; other response types send errCode alone.
            intent.putExtra("code", ((SendAuth.Resp) resp).code);
        }
        HXEvent.getBus().post(intent);
        finish();
    }
}
