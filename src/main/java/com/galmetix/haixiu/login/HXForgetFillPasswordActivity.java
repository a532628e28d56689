/*
 * Final step of password recovery: sets a new password for the phone number taken from the phone
 * query parameter of the intent URI. The user types the password twice. checkInput requires both
 * entries to be at least 8 characters and equal before updatePassword runs. Success shows a toast
 * and closes the screen; failure only re-enables the button.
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
import com.galmetix.sdk.util.HXEvent;

public class HXForgetFillPasswordActivity extends HXBaseAct implements View.OnClickListener {

    /**
     * Null when the activity starts without a data URI or without a phone parameter; passed as is
     * to updatePassword.
     */
    private String mPhone;

    private ImageView mBackBtn;
    private TextView mNextBtn;

    private HXInputView mPasswordInput;
    private HXInputView mCheckPasswordInput;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HXEvent.getBus().register(this);

        Uri uri = getIntent().getData();
        if (uri != null) {
            mPhone = uri.getQueryParameter("phone");
        }

        setContentView(R.layout.forget_fillpassword_ly);

        initViews();
    }

    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        mNextBtn = (TextView) findViewById(R.id.next_btn);
        mNextBtn.setOnClickListener(this);

        mPasswordInput = (HXInputView) findViewById(R.id.input_password);
        mPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswordInput.enableClearBtn();
        mPasswordInput.setImageRes(R.drawable.login_password_icon);
        mPasswordInput.setHint(getResources().getString(R.string.register_password_hint));

        mCheckPasswordInput = (HXInputView) findViewById(R.id.input_check_password);
        mCheckPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mCheckPasswordInput.enableClearBtn();
        mCheckPasswordInput.setImageRes(R.drawable.login_password_icon);
        mCheckPasswordInput.setHint(getResources().getString(R.string.check_password_hint));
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

            case R.id.next_btn:
                // The next button submits the new password through checkCaptcha.
                checkCaptcha();
                break;
        }
    }

    private void checkCaptcha() {
        if (checkInput()) {
            // Disabled while the request is pending to block a duplicate submit; both callbacks
            // enable it again.
            mNextBtn.setEnabled(false);
            showProgress();
            // Only the first field is sent; the confirmation field is used just for the equality
            // check.
            HXLoginApi.updatePassword(mPhone, mPasswordInput.getInputText().toString(), new UICallback<HXBaseData>() {

                @Override
                public void onSuccess(HXBaseData response) {
                    hideProgress();
                    mNextBtn.setEnabled(true);
                    afterSuccess();
                }

                @Override
                public void onFailed(int code, String msg) {
                    hideProgress();
                    mNextBtn.setEnabled(true);
                }
            });
        }
    }

    private boolean checkInput() {
        boolean res = false;
        // Length is tested before equality: two equal 7-character entries fail here, while 8 or
        // more pass on to the comparison.
        if (mPasswordInput.getInputText().length() < 8 || mCheckPasswordInput.getInputText().length() < 8)
            HXToast.makeText(this, "密码不合法", Toast.LENGTH_LONG).show();
        else if ( !mCheckPasswordInput.getInputText().toString().equals(mPasswordInput.getInputText().toString()) )
            HXToast.makeText(HXForgetFillPasswordActivity.this, "两次输入不一致", Toast.LENGTH_LONG).show();
        else
            res = true;
        return res;
    }

    private void afterSuccess() {
        HXToast.makeText(this, "修改成功", Toast.LENGTH_LONG).show();
        // Closing here returns the user past both recovery screens, since HXForgetActivity already
        // finished itself.
        finish();
    }
}
