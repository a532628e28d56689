/*
 * Login screen for phone and password, plus Douban and Weixin sign-in. An optional
 * key_login_request_code query parameter is kept in mRequestCode. It is forwarded on each path:
 * set on HXLoginData before loginComplete, or appended to the Douban auth URL and the register
 * URI. Weixin sign-in starts in authWeixin, and its result returns as a bus intent handled by
 * onEvent. onEvent exchanges the code with the server, then either completes login or, when no
 * mobile number comes back, starts registration. A hx_login_success event closes this screen
 * whichever path finished the login.
 */
package com.galmetix.haixiu.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.utils.HXThirdLoginManager;
import com.galmetix.haixiu.view.HXInputView;
import com.galmetix.haixiu.view.HXToast;
import com.galmetix.hxapi.UICallback;
import com.galmetix.sdk.user.HXGetDoubanAuthUrlData;
import com.galmetix.sdk.user.HXLoginApi;
import com.galmetix.sdk.user.HXLoginData;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.util.HX2Uri;
import com.galmetix.sdk.util.HXEvent;
import com.squareup.otto.Subscribe;

public class HXLoginActivity extends HXBaseAct implements View.OnClickListener{

    /**
     * Stays 0 when there is no URI, no parameter, or the value does not parse as an int.
     */
    private int             mRequestCode;

    private ImageView           mCloseBtn;
    private TextView            mRegisterBtn;
    private TextView            mForgetBtn;
    private TextView            mLoginBtn;

    private HXInputView         mPhoneInput;
    private HXInputView         mPasswordInput;

    // 第三方登录
    private ImageView           mDoubanBtn;
    private ImageView           mWeixinBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is what lets onEvent receive the login-success and Weixin result
        // intents while the screen exists.
        HXEvent.getBus().register(this);
        Uri uri = getIntent().getData();
        if (uri != null) {
            try {
                // parseInt throws on a missing or non-numeric value; the empty catch keeps
                // mRequestCode at 0.
                mRequestCode = Integer.parseInt(uri.getQueryParameter("key_login_request_code"));
            } catch (Exception e) {
            }
        }
        setContentView(R.layout.login_ly);
        initViews();
    }

    private void initViews() {
        mCloseBtn = (ImageView) findViewById(R.id.back_btn);
        mCloseBtn.setOnClickListener(this);
        mRegisterBtn = (TextView) findViewById(R.id.register_btn);
        mRegisterBtn.setOnClickListener(this);

        mPhoneInput = (HXInputView) findViewById(R.id.input_phone);
        mPhoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        mPhoneInput.enableClearBtn();
        mPhoneInput.setImageRes(R.drawable.login_user_icon);
        mPhoneInput.setHint(getResources().getString(R.string.input_phone));

        mPasswordInput = (HXInputView) findViewById(R.id.input_password);
        mPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswordInput.enableClearBtn();
        mPasswordInput.setImageRes(R.drawable.login_password_icon);
        mPasswordInput.setHint(getResources().getString(R.string.input_password));

        mLoginBtn = (TextView) findViewById(R.id.login_btn);
        mLoginBtn.setOnClickListener(this);
        mForgetBtn = (TextView) findViewById(R.id.forget_password);
        mForgetBtn.setOnClickListener(this);

        // 第三方登录
        mDoubanBtn = (ImageView)findViewById(R.id.douban);
        mDoubanBtn.setOnClickListener(this);
        mWeixinBtn = (ImageView)findViewById(R.id.weixin);
        mWeixinBtn.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HXEvent.getBus().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            case R.id.register_btn:
                HX2Uri.toUriAct(this, "haixiu://register");
                break;

            case R.id.login_btn:
                doLogin();
                break;

            case R.id.forget_password:
                HX2Uri.toUriAct(this, "haixiu://forget");
                break;

            case R.id.douban:
                authDouban();
                break;

            case R.id.weixin:
                authWeixin();
                break;
        }
    }

    private void doLogin() {
        if (checkInput()) {
            // Disabled during the request so one tap sends one login; both callbacks enable it
            // again.
            mLoginBtn.setEnabled(false);
            showProgress();
            HXLoginApi.normalLogin(mPhoneInput.getInputText().toString(), mPasswordInput.getInputText().toString(), new UICallback<HXLoginData>() {
                @Override
                public void onSuccess(HXLoginData response) {
                    hideProgress();
                    mLoginBtn.setEnabled(true);
                    // Attaches the caller's request code before handing the data to HXUserManager.
                    response.requestCode = mRequestCode;
                    HXUserManager.getInstance(HXLoginActivity.this).loginComplete(response);
                    afterLoginSuccess();
                }

                @Override
                public void onFailed(int code, String msg) {
                    hideProgress();
                    mLoginBtn.setEnabled(true);
                }
            });
        }
    }

    private boolean checkInput() {
        boolean res = false;
        if (mPhoneInput.getInputText().length() == 0)
            HXToast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
        else if (mPasswordInput.getInputText().length() == 0)
            HXToast.makeText(HXLoginActivity.this, "请输入密码", Toast.LENGTH_LONG).show();
        else
            res = true;
        return res;
    }

    public void afterLoginSuccess() {
        finish();
    }

    // 第三方登录
    public void authDouban() {
        showProgress();
        // The progress indicator stays up until the auth URL arrives or the request fails.
        HXLoginApi.getDoubanAuthUrl(new UICallback<HXGetDoubanAuthUrlData>() {
            @Override
            public void onSuccess(HXGetDoubanAuthUrlData response) {
                hideProgress();
                // The appended parameter is a separate query parameter only if authUrl already
                // contains a query string, since it is joined with '&'.
                HX2Uri.toUriAct(HXLoginActivity.this, response.authUrl + "&key_login_request_code=" + mRequestCode);
            }

            @Override
            public void onFailed(int code, String msg) {
                hideProgress();
            }
        });
    }
    private void authWeixin() {
        // No result comes back here; the outcome arrives later as a hx_weixin_auth_complete intent
        // in onEvent.
        HXThirdLoginManager.getInstance(this).weixinSSOLogin(this);
    }

    @Subscribe
    public void onEvent(Intent intent) {
        if (intent != null) {
            // Closes on any login success posted to the bus, including one finished by another
            // screen such as registration.
            if ("hx_login_success".equals(intent.getAction())) {
                finish();
            }
            else if ("hx_weixin_auth_complete".equals(intent.getAction())) {
                // A missing errCode reads as -1 and falls to the default branch.
                int result = intent.getIntExtra("errCode", -1);
                final String code = intent.getStringExtra("code");
                switch (result) {
                    // Only errCode 0 exchanges the returned code with the server.
                    case 0:
                        showProgress();
                        HXLoginApi.authWeixin(code, new UICallback<HXLoginData>() {
                            @Override
                            public void onSuccess(HXLoginData data) {
                                hideProgress();
                                // An account with no mobile number opens registration with
                                // fromThirdLogin=1, the request code and the login data as an
                                // extra; this screen stays open.
                                if (TextUtils.isEmpty(data.mobile)) {// 走注册流程
                                    Intent intent = new Intent();
                                    intent.setData(Uri.parse("haixiu://register?fromThirdLogin=1&key_login_request_code=" + mRequestCode));
                                    intent.putExtra("login_data", data);
                                    startActivity(intent);
                                }
                                else {
                                    // With a mobile number, login completes directly with the
                                    // request code attached; this branch calls no finish itself.
                                    data.requestCode = mRequestCode;
                                    HXUserManager.getInstance(HXLoginActivity.this).loginComplete(data);
                                }
                            }

                            @Override
                            public void onFailed(int code, String msg) {
                                hideProgress();
                            }
                        });
                        break;

                    default:
                        // Any other errCode makes no request and just hides the progress
                        // indicator.
                        hideProgress();
                        break;
                }
            }
        }
    }
}
