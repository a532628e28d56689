/*
 * A base activity that adds a hidden progress overlay on top of every layout set by resource id.
 * It records the lifecycle phase in mStatus, shows and hides the soft keyboard, and reports resume
 * and pause to Umeng analytics.
 */
package com.galmetix.haixiu.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.galmetix.haixiu.R;
import com.umeng.analytics.MobclickAgent;

public class HXBaseAct extends Activity {

    /**
     * Stays null until setContentView(int) runs, so call showProgress and hideProgress only after
     * that.
     */
    private View mProgressbar;
    /**
     * Holds one of the STATUS_ constants below. Its default of 0 already equals STATUS_ONCREATE.
     */
    protected int mStatus;
    public static final int STATUS_ONCREATE = 0;
    public static final int STATUS_ONRESUME = 1;
    public static final int STATUS_ONSTOP = 2;
    public static final int STATUS_ONDESTROY = 3;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initProgressBar();
    }

    private void initProgressBar() {
        // The overlay is inflated without a parent and then added with match-parent size, so it
        // covers the whole content.
        View rootView = LayoutInflater.from(this).inflate(R.layout.progress_ly, null);
        mProgressbar = rootView.findViewById(R.id.progress_bar);
        hideProgress();
        addContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showProgress() {
        mProgressbar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        mProgressbar.setVisibility(View.GONE);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any exception is swallowed, such as getCurrentFocus returning null when no view has
        // focus, so the call then does nothing.
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    public void showKeyboard() {
        // The Handler binds to the calling thread's looper. The soft input request runs 100 ms
        // later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                try {
                    imm.showSoftInput(getCurrentFocus(), 0);
                } catch (Exception e) {
                }
            }
        }, 100);
    }

    /**
     * The system calls this PersistableBundle overload only for activities that use persistable
     * mode. The plain onCreate(Bundle) leaves mStatus at its default.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        mStatus = STATUS_ONCREATE;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mStatus = STATUS_ONRESUME;
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the MobclickAgent.onResume call above.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStatus = STATUS_ONSTOP;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mStatus = STATUS_ONDESTROY;
    }
}
