/*
 * Registration screen that collects a phone number, an SMS captcha, a nickname and a password,
 * then submits them through HXLoginApi.register. When it is opened by a URI with a fromThirdLogin
 * parameter, it reads login data and a request code from the intent. That data prefills the
 * nickname and supplies the sign sent with registration, and the request code is stamped on the
 * result. While the captcha button is disabled, a one-second Timer counts down and posts each
 * update to the UI thread. On success the result goes to HXUserManager.registerComplete and the
 * activity finishes.
 */
package com.galmetix.haixiu.login;

import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.view.HXInputView;
import com.galmetix.haixiu.view.HXToast;
import com.galmetix.hxapi.HXBaseData;
import com.galmetix.hxapi.UICallback;
import com.galmetix.sdk.user.HXLoginApi;
import com.galmetix.sdk.user.HXLoginData;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.util.HX2Uri;
import com.galmetix.sdk.util.HXEvent;

import java.util.Timer;
import java.util.TimerTask;

public class HXRegisterActivity extends HXBaseAct implements View.OnClickListener {

    private ImageView mBackBtn;
    private TextView mRegisterBtn;
    private HXInputView mCaptchaInput;
    private HXInputView mNicknameInput;
    private HXInputView mPasswordInput;
    private HXInputView mPhoneInput;
    private TextView mTips;
    /**
     * Null unless the activity was started by a URI carrying fromThirdLogin.
     */
    private HXLoginData mLoginData;
    /**
     * Stays 0 unless the launching URI supplies a numeric key_login_request_code; it is copied
     * onto the registration result so the receiver can match it to its request.
     */
    private int mRequestCode;

    private TextView mGetCaptchaBtn;
    private Timer mTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy so the bus drops this activity when it is
        // destroyed.
        HXEvent.getBus().register(this);
        Uri uri = getIntent().getData();
        if (uri != null && uri.getQueryParameter("fromThirdLogin") != null) {
            mLoginData = (HXLoginData) getIntent().getSerializableExtra("login_data");
            try {
                // parseInt throws NumberFormatException for a null or non-numeric value, and the
                // empty catch then leaves mRequestCode at 0.
                mRequestCode = Integer.parseInt(uri.getQueryParameter("key_login_request_code"));
            } catch (Exception e) {
            }
        }
        // Runs after the intent has been read because initViews uses mLoginData to prefill the
        // nickname.
        setContentView(R.layout.register_ly);
        initViews();
    }

    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        mRegisterBtn = (TextView) findViewById(R.id.register_btn);
        mRegisterBtn.setOnClickListener(this);
        mPhoneInput = (HXInputView) findViewById(R.id.input_phone);
        mPhoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        mPhoneInput.disableClearBtn();
        mPhoneInput.setImageRes(R.drawable.phone_icon);
        mPhoneInput.setHint(getResources().getString(R.string.input_phone));
        mPasswordInput = (HXInputView) findViewById(R.id.input_password);
        mPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswordInput.enableClearBtn();
        mPasswordInput.setImageRes(R.drawable.login_password_icon);
        mPasswordInput.setHint(getResources().getString(R.string.register_password_hint));
        mCaptchaInput = (HXInputView) findViewById(R.id.input_captcha);
        mCaptchaInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        mCaptchaInput.enableClearBtn();
        mCaptchaInput.setImageRes(R.drawable.captcha_icon);
        mCaptchaInput.setHint(getResources().getString(R.string.register_captcha_hint));
        mNicknameInput = (HXInputView) findViewById(R.id.input_nickname);
        mNicknameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        mNicknameInput.enableClearBtn();
        mNicknameInput.setImageRes(R.drawable.login_user_icon);
        mNicknameInput.setHint(getResources().getString(R.string.register_nickname_hint));
        if (mLoginData != null) {
            mNicknameInput.setText(mLoginData.name);
        }
        mTips = (TextView) findViewById(R.id.tips_text);
        mTips.setOnClickListener(this);
        mGetCaptchaBtn = (TextView) findViewById(R.id.get_captcha);
        mGetCaptchaBtn.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HXEvent.getBus().unregister(this);
        stopTimer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.get_captcha:
                getCaptcha();
                break;
            case R.id.register_btn:
                doRegister();
                break;
            case R.id.tips_text:
                // Opens the user agreement page when the tips text is tapped.
                HX2Uri.toUriAct(HXRegisterActivity.this, "http://www.app-host.example/user/agreement");
                break;
        }
    }

    // 获取验证码
    private void getCaptcha() {
        if (mPhoneInput.getInputText().length() == 0) {
            HXToast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
            return;
        }
        // The button is disabled and the countdown starts before the request returns, so repeated
        // taps cannot send another captcha request; only the failure callback or the end of the
        // countdown enables it again.
        mGetCaptchaBtn.setEnabled(false);
        startTimer();
        HXLoginApi.getCaptcha(mPhoneInput.getInputText().toString(), new UICallback<HXBaseData>() {
            @Override
            public void onSuccess(HXBaseData response) {
                // do nothing
            }

            @Override
            public void onFailed(int status, String message) {
                stopTimer();
                mGetCaptchaBtn.setEnabled(true);
                mGetCaptchaBtn.setText("重新获取");
            }
        });
    }

    /**
     * Tick counter shared with the timer's posted runnables; each startTimer resets it to 0.
     */
    private int count = 0;

    private void startTimer() {
        // Cancels any earlier timer first, so two countdowns never write to the same button.
        stopTimer();
        mTimer = new Timer();
        count = 0;
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the label change is posted to the
                // view's UI thread.
                mGetCaptchaBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        // The first tick (count 0) shows 60 and the tick with count 60 shows 0;
                        // that tick then raises count to 61, which stops the timer and restores
                        // the plain label about 60 seconds after the start.
                        mGetCaptchaBtn.setText("重新获取(" + (60 - count) + ")");
                        count++;
                        if (count == 61) {
                            stopTimer();
                            mGetCaptchaBtn.setEnabled(true);
                            mGetCaptchaBtn.setText("重新获取");
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    private void stopTimer() {
        if (mTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer
            // creates a new one.
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void doRegister() {
        if (!checkInput()) return;
        // Disabled while the request is outstanding and enabled again in both callbacks, which
        // blocks duplicate submissions.
        mRegisterBtn.setEnabled(false);
        showProgress();
        HXLoginApi.register(mPhoneInput.getInputText().toString(), mCaptchaInput.getInputText().toString(), mNicknameInput.getInputText().toString(),
                mPasswordInput.getInputText().toString(), mLoginData == null ? null : mLoginData.sign,
                new UICallback<HXLoginData>() {
                    @Override
                    public void onSuccess(HXLoginData response) {
                        hideProgress();
                        mRegisterBtn.setEnabled(true);
                        // Carries the request code from the launching URI onto the result before
                        // the user manager sees it.
                        response.requestCode = mRequestCode;
                        HXUserManager.getInstance(HXRegisterActivity.this).registerComplete(response);
                        afterRegisterSuccess();
                    }

                    @Override
                    public void onFailed(int status, String message) {
                        hideProgress();
                        mRegisterBtn.setEnabled(true);
                    }
                });
    }

    /**
     * Checks the fields in the order phone, captcha, nickname, password, and the first empty one
     * gets a toast, so each tap shows at most one message. Returns true only when all four are
     * non-empty; their contents are not otherwise checked.
     */
    private boolean checkInput() {
        if (mPhoneInput.getInputText().length() == 0) {
            HXToast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
        } else if (mCaptchaInput.getInputText().length() == 0) {
            HXToast.makeText(this, "请输入验证码", Toast.LENGTH_LONG).show();
        } else if (mNicknameInput.getInputText().length() == 0) {
            HXToast.makeText(this, "请输入昵称", Toast.LENGTH_LONG).show();
        } else if (mPasswordInput.getInputText().length() == 0) {
            HXToast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show();
        } else return true;
        return false;
    }

    private void afterRegisterSuccess() {
        finish();
    }
}
