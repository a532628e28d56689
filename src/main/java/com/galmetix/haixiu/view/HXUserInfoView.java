/*
 * Shows a user's avatar, name, tag label and relative post time in one row, and opens that user's
 * page when the avatar or name is tapped. setData fills the views and stores the user id as the
 * tag of both clickable views, which onClick later reads to build the user link. The anonymity
 * flag that setData stores masks the name and turns the clicks off.
 */
package com.galmetix.haixiu.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.utils.ScreenUtils;
import com.galmetix.hximage.HXWebImageView;
import com.galmetix.sdk.util.HX2Uri;
import com.galmetix.sdk.util.HXUtils;

import java.text.SimpleDateFormat;

public class HXUserInfoView extends RelativeLayout implements View.OnClickListener{
    private HXWebImageView mAvatar;
    private TextView mUname;
    private TextView mTag;
    private TextView mTime;
    private boolean mIsAnonymity;
    public static final int TAG_TYPE_NORMAL = 0;
    public static final int TAG_TYPE_ADMIN  = 1;
    public static final int TAG_TYPE_AUTHOR = 2;

    public HXUserInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public HXUserInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HXUserInfoView(Context context) {
        super(context);
        init();
    }

    private void init(){
        inflate(getContext(), R.layout.user_info_view, this);
        mAvatar = (HXWebImageView) findViewById(R.id.avatar);
        mAvatar.setOnClickListener(this);
        mUname = (TextView) findViewById(R.id.uname);
        mUname.setOnClickListener(this);
        mTag = (TextView) findViewById(R.id.tag);
        mTime = (TextView) findViewById(R.id.time);
    }

    public void setData(String avatar, String uname, String id, int tagType, String tag, String time, boolean isAnonymity){
        mIsAnonymity = isAnonymity;
        mAvatar.setCircleImageUrl(avatar);
        mAvatar.setTag(id);
        String displayName = uname;
        // Anonymous names longer than two characters keep only their first and last characters, so
        // "Alice" becomes "A***e". Shorter names are shown unchanged.
        if (mIsAnonymity && !TextUtils.isEmpty(uname) && uname.length() > 2) {
            displayName = uname.substring(0, 1) + "***" + uname.substring(uname.length() - 1, uname.length());
        }
        mUname.setText(displayName);
        mUname.setTag(id);
        mTag.setText(tag);

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Both times are in seconds for getLongTime2DateDesc. If time is null or does not
            // match the pattern, the catch shows the raw string instead.
            long postTime = sdf.parse(time).getTime()/1000;
            long nowTime = System.currentTimeMillis()/1000;
            String newTime = HXUtils.getLongTime2DateDesc(postTime,nowTime,true);
            mTime.setText(newTime);
        }catch (Exception e){
            mTime.setText(time);
        }

        if (tagType == TAG_TYPE_NORMAL) {
            mTag.setVisibility(GONE);
            mUname.setMaxWidth(Integer.MAX_VALUE);
        } else {
            mTag.setVisibility(VISIBLE);
            // Measuring with no constraint gives the tag's full text width. The name's maximum
            // width then leaves room for it: screen width minus tag width minus 64dp, e.g. 1080 -
            // 120 - 192 = 768 px at density 3.
            mTag.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mUname.setMaxWidth(ScreenUtils.instance(getContext()).getScreenWidth() - mTag.getMeasuredWidth()
                                - ScreenUtils.instance(getContext()).dip2px(64));
        }
    }

    @Override
    public void onClick(View view) {
        if (mIsAnonymity) {//如果是匿名不作任何动作
            return;
        }

        // The view tag holds the id passed to the latest setData, so the link always points at the
        // user currently shown.
        if (view.getId() == R.id.avatar|| view.getId() == R.id.uname) {
            HX2Uri.toUriAct(getContext(), "haixiu://user?uid="+view.getTag());
        }
    }
}
