/*
 * First step of password recovery: the user enters a phone number, asks for a verification code
 * and submits it. Asking for a code disables the button and starts a one-second countdown. Each
 * tick is posted to the UI thread through the button. A failed request, or the end of the
 * countdown, re-enables the button. A successful code check opens the updatepassword URI with the
 * phone number and finishes this screen.
 */
package com.galmetix.haixiu.login;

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
import com.galmetix.sdk.util.HX2Uri;
import com.galmetix.sdk.util.HXEvent;

import java.util.Timer;
import java.util.TimerTask;

public class HXForgetActivity extends HXBaseAct implements View.OnClickListener {

    private ImageView mBackBtn;
    private TextView mNextBtn;

    private HXInputView mPhoneInput;
    private HXInputView mCaptchaInput;

    private TextView mGetCaptchaBtn;

    /**
     * Null whenever no countdown runs; stopTimer cancels it and resets it to null, so callers need
     * not check first.
     */
    private Timer mTimer;
    /**
     * Countdown ticks done so far, 0 to 61; changed only inside runnables posted to the UI thread
     * and reset by startTimer.
     */
    private int count = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HXEvent.getBus().register(this);
        setContentView(R.layout.forget_ly);

        initViews();
    }

    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        mNextBtn = (TextView) findViewById(R.id.next_btn);
        mNextBtn.setOnClickListener(this);

        mPhoneInput = (HXInputView) findViewById(R.id.input_phone);
        mPhoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        mPhoneInput.disableClearBtn();
        mPhoneInput.setImageRes(R.drawable.phone_icon);
        mPhoneInput.setHint(getResources().getString(R.string.input_phone));

        mCaptchaInput = (HXInputView) findViewById(R.id.input_captcha);
        mCaptchaInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        mCaptchaInput.enableClearBtn();
        mCaptchaInput.setImageRes(R.drawable.captcha_icon);
        mCaptchaInput.setHint(getResources().getString(R.string.register_captcha_hint));

        mGetCaptchaBtn = (TextView)findViewById(R.id.get_captcha);
        mGetCaptchaBtn.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HXEvent.getBus().unregister(this);
        // Cancels the countdown so its task stops posting text updates to the button after the
        // screen is destroyed.
        stopTimer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            case R.id.next_btn:
                checkCaptcha();
                break;

            case R.id.get_captcha:
                getCaptcha();
                break;
        }
    }

    private void getCaptcha() {
        // Only an empty field is rejected; the number's format is left to the server.
        if (mPhoneInput.getInputText().length() == 0) {
            HXToast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
        }
        else {
            // The button is disabled and the countdown started before the request returns, so taps
            // during the request or countdown send nothing.
            mGetCaptchaBtn.setEnabled(false);
            startTimer();
            HXLoginApi.getFindPasswordCaptcha(mPhoneInput.getInputText().toString(), new UICallback<HXBaseData>() {

                // Success keeps the countdown running; the button comes back only when the
                // countdown reaches its end.
                @Override
                public void onSuccess(HXBaseData response) {
                }

                @Override
                public void onFailed(int code, String msg) {
                    // On failure the countdown stops at once and the button is restored for an
                    // immediate retry.
                    stopTimer();
                    mGetCaptchaBtn.setEnabled(true);
                    mGetCaptchaBtn.setText("重新获取");
                }
            });
        }
    }

    private void startTimer() {
        // Cancels any previous timer so two countdowns never tick on the same button.
        stopTimer();
        mTimer = new Timer();
        count = 0;
        // Zero delay and a 1000 ms period: the first tick runs at once, then one per second.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the view update is posted to the
                // button's UI thread.
                mGetCaptchaBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        // Trace: count 0 shows 60 and becomes 1; count 60 shows 0 and becomes 61,
                        // which ends the countdown after 61 ticks, about 60 seconds.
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
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void checkCaptcha() {
        if (checkInput()) {
            // Disabled while the check is pending so the same code cannot be submitted twice; both
            // callbacks enable it again.
            mNextBtn.setEnabled(false);
            // Read once into a final local so the callback forwards the number that was actually
            // checked, even if the field changes meanwhile.
            final String phone = mPhoneInput.getInputText().toString();
            showProgress();
            HXLoginApi.checkFindPasswordCaptcha(phone, mCaptchaInput.getInputText().toString(), new UICallback<HXBaseData>() {

                @Override
                public void onSuccess(HXBaseData response) {
                    hideProgress();
                    mNextBtn.setEnabled(true);
                    // Passes the number as the phone query parameter, the name
                    // HXForgetFillPasswordActivity reads from its intent data.
                    HX2Uri.toUriAct(HXForgetActivity.this, "haixiu://updatepassword?phone=" + phone);
                    // Finishing after the new screen is started removes this step from the back
                    // stack.
                    afterCheckSuccess();
                }

                @Override
                public void onFailed(int code, String msg) {
                    hideProgress();
                    mNextBtn.setEnabled(true);
                }
            });
        }
    }

    /**
     * Checks phone then code and shows a toast only for the first empty one.
     */
    private boolean checkInput() {
        boolean res = false;
        if ( mPhoneInput.getInputText().length() == 0 )
            HXToast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
        else if (mCaptchaInput.getInputText().length() == 0)
            HXToast.makeText(this, "请输入验证码", Toast.LENGTH_LONG).show();
        else
            res = true;
        return res;
    }

    private void afterCheckSuccess() {
        finish();
    }
}
