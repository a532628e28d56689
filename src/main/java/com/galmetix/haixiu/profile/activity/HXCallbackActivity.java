/*
 * Collects free-text feedback and sends it through ProfileApi.callback. The post button refuses
 * input that is too short and shows a toast. Otherwise it shows a progress indicator and sends the
 * text. On success it hides the indicator, shows a toast and closes; on failure it only hides the
 * indicator, so the text stays for another try.
 */
package com.galmetix.haixiu.profile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.profile.ProfileApi;
import com.galmetix.haixiu.view.HXToast;
import com.galmetix.hxapi.HXBaseData;
import com.galmetix.hxapi.UICallback;

public class HXCallbackActivity extends HXBaseAct implements View.OnClickListener {
    private EditText mEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callback_ly);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.post_btn).setOnClickListener(this);
        mEditText = (EditText) findViewById(R.id.edit_text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            case R.id.post_btn:
                // The check counts the characters of the editable text, spaces included, so 9
                // characters are refused and 10 are sent.
                if(mEditText.getText().length() < 10) {
                    HXToast.makeText(this, "多说几句呗！", Toast.LENGTH_LONG).show();
                } else {
                    showProgress();
                    ProfileApi.callback(mEditText.getText().toString(), new UICallback<HXBaseData>() {
                        @Override
                        public void onSuccess(HXBaseData response) {
                            hideProgress();
                            HXToast.makeText(HXCallbackActivity.this, "提交成功", Toast.LENGTH_LONG).show();
                            finish();
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            hideProgress();
                        }
                    });
                }
                break;
        }
    }
}
