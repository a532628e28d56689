/*
 * Stand-in for the WeChat SDK (not served; WeChat and its sign-in service are not rebuilt).
 * A plain stand-in that lets the app's own code run to its own callback: the system properties
 * wechat.installed (default false) and wechat.supportApi say whether WeChat is on this device and
 * which API it supports; an auth request is answered at once, as if the user agreed, by starting
 * the app's <package>.wxapi.WXEntryActivity with errCode 0 and the code "wx-<wechat.openid>"
 * (default openid "wechat-user"), which the stand-in server takes as that WeChat account.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

    private static final String KEY_CODE = "wx_auth_code";
    private static final String KEY_STATE = "wx_auth_state";

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                return Boolean.getBoolean("wechat.installed");
            }

            @Override
            public int getWXAppSupportAPI() {
                return isWXAppInstalled() ? Integer.getInteger("wechat.supportApi", 0x22000001) : 0;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled() || !(req instanceof SendAuth.Req)) {
                    return false;
                }
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(KEY_CODE, "wx-" + System.getProperty("wechat.openid", "wechat-user"));
                intent.putExtra(KEY_STATE, ((SendAuth.Req) req).state);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(KEY_CODE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = 0;
                resp.code = intent.getStringExtra(KEY_CODE);
                resp.state = intent.getStringExtra(KEY_STATE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
