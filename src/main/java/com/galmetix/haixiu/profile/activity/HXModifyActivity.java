/*
 * Lets the user edit one profile field, chosen from the launching URI's path, and saves it through
 * ProfileApi. onCreate sets mType, shows the matching input and fills it from HXUserManager;
 * onClick then routes save and picker taps by mType. Location and birthday values come from a
 * LocationSelector or a DatePicker popup, each built on first use, that writes into mChoiceText.
 * Each save method closes the screen, posts the new value on the HXEvent bus for the settings
 * screen and sends the request; success refreshes HXUserManager, and failure posts the stored
 * value back through postStoredValue.
 */
package com.galmetix.haixiu.profile.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.profile.ProfileApi;
import com.galmetix.haixiu.view.HXInputView;
import com.galmetix.haixiu.view.HXToast;
import com.galmetix.haixiu.view.LocationSelector;
import com.galmetix.hxapi.UICallback;
import com.galmetix.sdk.user.HXLoginData;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.util.HXEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One editor for several profile fields, chosen by the path of the launching URI. Nickname edits
 * mNicknameInput, intro edits mIntroInput, and location, birthday and mobile share the read-only
 * mChoiceText.
 */
public class HXModifyActivity extends HXBaseAct implements View.OnClickListener {
    /**
     * These codes are held in mType and compared only inside this class, so all that matters is
     * that they differ from each other.
     */
    private static final int TYPE_NICKNAME = 0;
    private static final int TYPE_INTRO = 1;
    private static final int TYPE_LOCATION = 2;
    private static final int TYPE_BIRTHDAY = 3;
    private static final int TYPE_MOBILE = 4;

    private HXInputView mNicknameInput;
    private EditText mIntroInput;
    private TextView mChoiceText;

    /**
     * Nickname is the default, used when the intent carries no URI or when its path matches none
     * of the prefixes.
     */
    private int mType = TYPE_NICKNAME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_ly);

        Uri uri = getIntent().getData();
        if (uri != null) {
            // The path is matched by prefix, so "/nicknameX" also selects nickname.

            if (uri.getPath().startsWith("/nickname")) {
                mType = TYPE_NICKNAME;
            } else if (uri.getPath().startsWith("/intro")) {
                mType = TYPE_INTRO;
            } else if (uri.getPath().startsWith("/location")) {
                mType = TYPE_LOCATION;
            } else if (uri.getPath().startsWith("/birthday")) {
                mType = TYPE_BIRTHDAY;
            } else if (uri.getPath().startsWith("/mobile")) {
                mType = TYPE_MOBILE;

            }
        }

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);
        mNicknameInput = (HXInputView) findViewById(R.id.input1);
        mNicknameInput.enableClearBtn();
        // The image child of the nickname input is hidden on this screen.
        mNicknameInput.findViewById(R.id.image).setVisibility(View.GONE);
        mIntroInput = (EditText) findViewById(R.id.input2);
        mChoiceText = (TextView) findViewById(R.id.input3);
        // Only one of the three inputs is made visible here, and only that one gets this activity
        // as its click listener.
        if (mType == TYPE_NICKNAME) {
            ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.nickname));
            mNicknameInput.setVisibility(View.VISIBLE);
            mNicknameInput.setText(HXUserManager.getInstance(this).getUname());
            findViewById(R.id.tips).setVisibility(View.VISIBLE);
            mNicknameInput.setOnClickListener(this);
        } else if (mType == TYPE_INTRO) {
            ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.profile_intro));
            mIntroInput.setVisibility(View.VISIBLE);
            mIntroInput.setText(HXUserManager.getInstance(this).getUserData().intro);
            // Moves the cursor to the end of the loaded intro, so typing adds to it.
            mIntroInput.setSelection(mIntroInput.getText().length());
            mIntroInput.setOnClickListener(this);
        } else {
            mChoiceText.setVisibility(View.VISIBLE);
            if (mType == TYPE_LOCATION) {
                ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.location));
                // An empty stored location falls back to the same place the selector starts at, so
                // the text and the selector agree when it first opens.
                if (!TextUtils.isEmpty(HXUserManager.getInstance(this).getUserData().location)) {
                    mChoiceText.setText(HXUserManager.getInstance(this).getUserData().location);
                } else {
                    mChoiceText.setText("北京东城");
                }
            } else if (mType == TYPE_BIRTHDAY) {
                ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.birth));
                if (!TextUtils.isEmpty(HXUserManager.getInstance(this).getUserData().birthday)) {
                    mChoiceText.setText(HXUserManager.getInstance(this).getUserData().birthday);
                } else {
                    // Today's date, in the same yyyy-MM-dd form the picker writes, which is also
                    // the day the picker starts on.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    mChoiceText.setText(format.format(new Date()));

                }
            } else if (mType == TYPE_MOBILE) {
                ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.mobile));
                // The mobile number is shown as stored, with no fallback.
                mChoiceText.setText(HXUserManager.getInstance(this).getUserData().mobile);
            }

            // A tap on the shared text opens the picker for the current type in onClick; location
            // and birthday are the only types that react.
            mChoiceText.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            // Dispatches to the save method for the current mType.
            case R.id.save_btn:
                if (mType == TYPE_NICKNAME) {
                    saveNickname();
                } else if (mType == TYPE_INTRO) {
                    saveIntro();
                } else if (mType == TYPE_LOCATION) {
                    saveLocation();
                } else if (mType == TYPE_BIRTHDAY) {
                    saveBirthday();
                } else if (mType == TYPE_MOBILE) {

                }
                break;

            // The selector and the date popup are built on the first tap and then reused, so a
            // value picked earlier is still in the widget when it opens again.
            case R.id.input3:
                if (mType == TYPE_LOCATION) {
                    if (selector == null) {
                        initSelector();
                    }
                    // The selector gets root_ly as its parent, while the date picker is a popup
                    // anchored to the bottom of root_ly.
                    selector.show((ViewGroup) findViewById(R.id.root_ly));
                } else if (mType == TYPE_BIRTHDAY) {
                    if (datePickerPopWindow == null) {
                        initDatePicker();
                    }
                    datePickerPopWindow.showAtLocation((View) findViewById(R.id.root_ly), Gravity.BOTTOM, 0, 0);
                }
                break;
        }
    }

    /**
     * Stays null until the first location tap builds it in initSelector; onKeyDown depends on that
     * null check.
     */
    private LocationSelector selector = null;

    /**
     * The selector writes province followed by city straight into mChoiceText, e.g. 北京 and 东城
     * give 北京东城. Nothing is sent until the save button is pressed.
     */
    private void initSelector() {
        selector = new LocationSelector(this);
        selector.setLocationChangeListener(new LocationSelector.LocationChangeListener() {
            @Override
            public void onLocationChanged(String province, String city) {
                mChoiceText.setText(province + city);
            }
        });

        selector.setDefaultLocation("北京", "东城");
    }

    /**
     * The popup that holds datePicker; both are built together by initDatePicker on the first
     * birthday tap.
     */
    private PopupWindow datePickerPopWindow = null;
    private DatePicker datePicker = null;

    private void initDatePicker() {
        Calendar calendar = Calendar.getInstance();

        datePicker = new DatePicker(this);
        datePicker.setBackgroundResource(R.drawable.wheel_bg);
        // Hiding the calendar view leaves the picker without the month grid.
        datePicker.setCalendarViewShown(false);
        // The picker always starts at the current date, not at the value already shown in mChoiceText.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)
                , calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                // Builds year-month-day with a two-digit month and day; monthOfYear starts at
                // zero, so month index 0 with day 5 gives a month of 01 and a day of 05.
                StringBuilder sb = new StringBuilder();
                sb.append(year).append("-");
                int month = monthOfYear + 1;
                if (month < 10) sb.append(0);
                sb.append(month).append("-");
                if (dayOfMonth < 10) sb.append(0);
                sb.append(dayOfMonth);
                // Each change overwrites mChoiceText at once, and saveBirthday sends whatever text
                // is there when save is pressed.
                mChoiceText.setText(sb.toString());
            }
        });

        // The popup spans the full width and is as tall as the picker.
        datePickerPopWindow = new PopupWindow(datePicker,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        datePickerPopWindow.setAnimationStyle(R.style.PopupAnimation);
        // With a background drawable set, touches outside the popup dismiss it; the transparent
        // drawable leaves the picker's own wheel background visible.
        datePickerPopWindow.setOutsideTouchable(true);
        datePickerPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open location selector instead of the activity; the date popup is not
        // part of this check.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && selector != null
                && selector.isShowing()) {
            selector.dismiss();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void saveLocation() {
        // Empty choice text shows an error toast and keeps the activity open without sending a
        // request.
        if (TextUtils.isEmpty(mChoiceText.getText().toString())) {
            HXToast.makeText(this, "数据出错", Toast.LENGTH_LONG).show();
        } else {
            // The activity finishes and posts the new value on the bus before the request returns,
            // so the settings screen shows it at once; a failed save posts the stored value back.
            // The action "hx_modify_profile" and the extra key must match
            // HXProfileSettingActivity.onEvent.
            finish();
            Intent intent = new Intent("hx_modify_profile");
            intent.putExtra("location", mChoiceText.getText().toString());
            HXEvent.getBus().post(intent);

            showProgress();
            ProfileApi.saveAddress(mChoiceText.getText().toString(), new UICallback<HXLoginData>() {
                @Override
                public void onSuccess(HXLoginData data) {
                    hideProgress();
                    HXToast.makeText(HXModifyActivity.this, getString(R.string.modify_success), Toast.LENGTH_SHORT).show();
                    // Storing the returned login data means a later failed save rolls back to this
                    // new value.
                    HXUserManager.getInstance(HXModifyActivity.this).updateLoginUser(data);
                }

                @Override
                public void onFailed(int code, String msg) {
                    hideProgress();
                    // The rollback reads the location still held in HXUserManager, which a failed
                    // request has not changed.
                    postStoredValue("location", HXUserManager.getInstance(HXModifyActivity.this).getUserData().location);
                }
            });
        }
    }

    private void saveBirthday() {
        if (TextUtils.isEmpty(mChoiceText.getText().toString())) {
            HXToast.makeText(this, "数据出错", Toast.LENGTH_LONG).show();
        } else {
            // Uses the same sequence as saveLocation (immediate post, request, rollback on
            // failure), under the birthday key.
            finish();
            Intent intent = new Intent("hx_modify_profile");
            intent.putExtra("birthday", mChoiceText.getText().toString());
            HXEvent.getBus().post(intent);

            showProgress();
            ProfileApi.saveBirthday(mChoiceText.getText().toString(), new UICallback<HXLoginData>() {
                @Override
                public void onSuccess(HXLoginData data) {
                    hideProgress();
                    HXToast.makeText(HXModifyActivity.this, getString(R.string.modify_success), Toast.LENGTH_SHORT).show();
                    HXUserManager.getInstance(HXModifyActivity.this).updateLoginUser(data);
                }

                @Override
                public void onFailed(int code, String msg) {
                    hideProgress();
                    postStoredValue("birthday", HXUserManager.getInstance(HXModifyActivity.this).getUserData().birthday);
                }
            });
        }
    }

    private void saveIntro() {
        // Unlike the read-only choice text, the intro comes from an editable field, so clearing it
        // refuses the save.
        if (TextUtils.isEmpty(mIntroInput.getText().toString())) {
            HXToast.makeText(this, "数据出错", Toast.LENGTH_LONG).show();
        } else {
            finish();
            Intent intent = new Intent("hx_modify_profile");
            intent.putExtra("intro", mIntroInput.getText().toString());
            HXEvent.getBus().post(intent);

            showProgress();
            ProfileApi.saveIntro(mIntroInput.getText().toString(), new UICallback<HXLoginData>() {
                @Override
                public void onSuccess(HXLoginData data) {
                    hideProgress();
                    HXToast.makeText(HXModifyActivity.this, getString(R.string.modify_success), Toast.LENGTH_SHORT).show();
                    HXUserManager.getInstance(HXModifyActivity.this).updateLoginUser(data);
                }

                @Override
                public void onFailed(int code, String msg) {
                    hideProgress();
                    postStoredValue("intro", HXUserManager.getInstance(HXModifyActivity.this).getUserData().intro);
                }
            });
        }
    }

    private void saveNickname() {
        // Reads HXInputView.getInputText; an empty nickname shows the error toast and nothing is
        // posted or sent.
        if (TextUtils.isEmpty(mNicknameInput.getInputText().toString())) {
            HXToast.makeText(this, "数据出错", Toast.LENGTH_LONG).show();
        } else {
            finish();
            Intent intent = new Intent("hx_modify_profile");
            intent.putExtra("nickname", mNicknameInput.getInputText().toString());
            HXEvent.getBus().post(intent);

            showProgress();
            ProfileApi.saveNickname(mNicknameInput.getInputText().toString(), new UICallback<HXLoginData>() {
                @Override
                public void onSuccess(HXLoginData data) {
                    hideProgress();
                    HXToast.makeText(HXModifyActivity.this, getString(R.string.modify_success), Toast.LENGTH_SHORT).show();
                    HXUserManager.getInstance(HXModifyActivity.this).updateLoginUser(data);
                }

                @Override
                public void onFailed(int code, String msg) {
                    hideProgress();
                    // The rollback uses the stored name field, while onCreate filled the input
                    // from getUname.
                    postStoredValue("nickname", HXUserManager.getInstance(HXModifyActivity.this).getUserData().name);
                }
            });
        }
    }

    /**
     * A save that failed: the settings screen goes back to the stored value under key.
     */
    private void postStoredValue(String key, String storedValue) {
        // A new intent that carries only this key, so onEvent updates just that row; an empty
        // stored value is skipped there and the row keeps the unsaved text.
        Intent stored = new Intent("hx_modify_profile");
        stored.putExtra(key, storedValue);
        HXEvent.getBus().post(stored);
    }
}
