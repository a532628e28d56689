/*
 * Sets up the app's shared services once when the process starts, in a fixed order: preferences,
 * the API client, the login listener, the photo service, cookie handling, then the IM client with
 * the stored uid. The API client first takes its user agent and credentials from the user
 * manager's saved login state. After that, the login listener keeps the client's credentials in
 * step with register, login and logout. Each of those three events is also posted on the event bus
 * and reported to IMApp.
 */
package com.galmetix.haixiu.app;

import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.galmetix.haixiu.imclient.IMApp;
import com.galmetix.haixiu.photo.PhotoServiceLocal;
import com.galmetix.haixiu.utils.WebkitCookieManagerProxy;
import com.galmetix.haixiu.view.HXToast;
import com.galmetix.hxapi.HXApi;
import com.galmetix.hxapi.HXPreferenceManager;
import com.galmetix.hxapi.ResponseHandler;
import com.galmetix.sdk.user.HXLoginData;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.util.HXEvent;
import com.galmetix.sdk.util.HXUtils;

import java.net.CookieHandler;
import java.net.CookiePolicy;

public class HXApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // When HXUtils.shouldInit returns false, none of the setup below runs for this process.
        if (!HXUtils.shouldInit(this)) {
            return;
        }

        HXPreferenceManager.instance().init(this);

        int versionCode = HXUtils.getVersionCode(this);
        initNetwork(versionCode);

        initUserManager();

        PhotoServiceLocal.getInstance().start(this);

        initCookieManager();

        String uid = HXUserManager.getInstance(this).getUid();
        IMApp.init(this, uid);
    }

    void initCookieManager() {
        // The webkit CookieManager needs a CookieSyncManager instance to exist first on older
        // platform versions.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);

        // Installs the proxy as the JVM-wide default CookieHandler with an accept-all policy, so
        // connections that use the default handler go through it.
        WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(coreCookieManager);
    }

    void initUserManager() {
        // One listener handles all three account events; each builds an intent with a fixed action
        // string and posts it on the HXEvent bus.
        HXUserManager.getInstance(this).setOnLogNotifyListener(new HXUserManager.OnLogNotifyListener() {
            @Override
            public void onRegisterSuccess(HXLoginData loginData) {
                Intent intent = new Intent();
                intent.setAction("hx_login_success");
                intent.putExtra("key_login_request_code", loginData.requestCode);
                intent.putExtra("hx_login_data", loginData);
                HXEvent.getBus().post(intent);

                IMApp.registerSuccess();

                // The order here differs from onLoginSuccess, which updates the API credentials
                // before posting the event.
                HXApi.getInstance().setUserInfo(true, loginData.id, loginData.sign);
            }

            @Override
            public void onLoginSuccess(HXLoginData loginData) {
                // A null loginData is ignored entirely: no event, no IM notice, credentials
                // unchanged.
                if (loginData != null) {
                    HXApi.getInstance().setUserInfo(true, loginData.id, loginData.sign);

                    Intent intent = new Intent();
                    intent.setAction("hx_login_success");
                    intent.putExtra("key_login_request_code", loginData.requestCode);
                    intent.putExtra("hx_login_data", loginData);
                    HXEvent.getBus().post(intent);

                    IMApp.loginSuccess();
                }
            }

            @Override
            public void onLogoutSuccess() {
                Intent intent = new Intent();
                intent.setAction("hx_logout_success");
                HXEvent.getBus().post(intent);

                // Marks the client as logged out, with blank uid and sign.
                HXApi.getInstance().setUserInfo(false, "", "");

                IMApp.logoutSuccess();
            }
        });
    }

    /**
     * 初始化网络请求参数
     */
    private void initNetwork(int versionCode) {

        HXApi.setAppContext(this);
        // For example, versionCode 102 gives "Haixiu4Android/102".
        String userAgent = String.format("Haixiu4Android/%s", versionCode);    // 设置UserAgent
        HXApi.setUserAgent(this, userAgent);
        HXApi.getInstance().setApp("hx", "galmetix", "", "");
        // Seeds credentials from the saved login state, so requests sent before any login callback
        // still carry them.
        HXApi.getInstance().setUserInfo(HXUserManager.getInstance(this).isLogin(), HXUserManager.getInstance(this).getUid(), HXUserManager.getInstance(this).getSign());
        HXApi.getInstance().setExtraSystemParams(null);
        HXApi.getInstance().setOnToastListener(new ResponseHandler.OnToastListener() {
            @Override
            public void onToast(String msg) {
                HXToast.makeText(HXApp.this, msg, Toast.LENGTH_LONG).show();
            }
        });

        // When the server reports an expired sign, the user sees a toast and is then logged out
        // through the user manager.
        HXApi.getInstance().setOnSignOverdueListener(new HXApi.OnSignOverdueListener() {
            @Override
            public void signOverdue() {
                HXToast.makeText(HXApp.this, "登录状态过期", Toast.LENGTH_LONG).show();
                HXUserManager.getInstance(HXApp.this).logout();
            }
        });
    }

    /**
     * Reads the login flag, uid and sign again and pushes them into HXApi, as initNetwork does at
     * startup.
     */
    private void updateSign() {
        HXUserManager userManager = HXUserManager.getInstance(this);
        boolean isLogin = userManager.isLogin();
        String uid = userManager.getUid();
        String sign = userManager.getSign();
        HXApi.getInstance().setUserInfo(isLogin, uid, sign);
    }
}
