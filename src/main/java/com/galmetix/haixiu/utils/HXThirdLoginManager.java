/*
 * Starts WeChat sign-in from an Activity through one shared manager. getInstance binds the manager
 * to the application context, and getWeixin lazily creates and registers the WeChat API object.
 * weixinSSOLogin checks that the client is installed and new enough before sending an
 * authorization request; otherwise it shows a toast and opens an app store search through
 * toMarket.
 */
package com.galmetix.haixiu.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.galmetix.haixiu.view.HXToast;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class HXThirdLoginManager {

    /**
     * 微信申请的APPID
     */
    private static final String WX_APPID = "WX_APP_ID_PLACEHOLDER";
    private static HXThirdLoginManager manager;

    private Context mContext;
    IWXAPI mWxApi;


    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static HXThirdLoginManager getInstance(Context context) {
        if (manager == null) {
            manager = new HXThirdLoginManager(context.getApplicationContext());
        }
        return manager;
    }

    public HXThirdLoginManager(Context context) {
        this.mContext = context;
    }

    /**
     * 微信的接口
     */
    public IWXAPI getWeixin () {
        // The API object is created and registered once per manager, so later calls reuse the same
        // registered object.
        if (mWxApi == null) {
            mWxApi = WXAPIFactory.createWXAPI(mContext.getApplicationContext(), WX_APPID, true);
            mWxApi.registerApp(WX_APPID);
        }
        return mWxApi;
    }

    /**
     * 微信登陆
     */
    public void weixinSSOLogin (Activity activity) {
        if (activity != null) {
            IWXAPI api = getWeixin();
            if (api != null) {
                // 判断是否安装微信客户端
                boolean installedWeixin = api.isWXAppInstalled();
                // Without the client nothing can be sent, so the user gets a toast and the store
                // search, and the method returns.
                if (!installedWeixin) {
                    HXToast.makeText(activity, "未安装微信", Toast.LENGTH_LONG).show();
                    toMarket(activity);
                    return;
                } else {// 判断微信版本是否支持api
                    // A client whose supported API level is below this fixed minimum is handled
                    // like a missing one, with a toast and the store search.
                    boolean apiSupported = getWeixin().getWXAppSupportAPI() >= 0x22000001;
                    if (!apiSupported) {
                        HXToast.makeText(activity, "微信版本过低", Toast.LENGTH_LONG).show();
                        toMarket(activity);
                    } else {
                        // The state string is returned in the authorization response, so the
                        // receiver can match it to this request.
                        SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "weixin";
                        api.sendReq(req);
                    }
                }

            }
        }
    }

    /**
     * startActivity throws if no installed app handles the market URI; the exception is only
     * printed, so the login call ends quietly.
     */
    private void toMarket(Activity activity) {
        // 跳转到应用商店搜索微信
        try {
            Uri uri = Uri.parse("market://search?q=pname:com.tencent.mm");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
