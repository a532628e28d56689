package com.galmetix.haixiu.profile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.profile.ProfileApi;
import com.galmetix.haixiu.utils.ImageUtils;
import com.galmetix.haixiu.view.HXToast;
import com.galmetix.hxapi.UICallback;
import com.galmetix.hximage.HXWebImageView;
import com.galmetix.sdk.user.HXLoginData;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.util.HX2Uri;
import com.galmetix.sdk.util.HXEvent;
import com.galmetix.sdk.util.HXUtils;
import com.squareup.otto.Subscribe;

import java.io.File;

public class HXProfileSettingActivity extends HXBaseAct implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell camera results from album results.
     */
    private static final int REQ_FROM_CAMERA = 1001;
    private static final int REQ_FROM_ALBUM = 1002;

    private HXWebImageView mAvatar;
    private TextView mNickname;
    private TextView mIntro;
    private TextView mLocation;
    private TextView mBirth;
    private TextView mMobile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera's file survives the system recreating this screen while the camera is in front.
        if (savedInstanceState != null) {
            capturePath = savedInstanceState.getString("capture_path");
        }
        // Registers before the rows are filled, and onDestroy unregisters, so values posted while
        // this screen exists reach onEvent.
        HXEvent.getBus().register(this);
        setContentView(R.layout.profile_setting_ly);

        RelativeLayout avatarLy = (RelativeLayout) findViewById(R.id.avatar_ly);
        avatarLy.setOnClickListener(this);
        ((TextView) avatarLy.findViewById(R.id.avatar_title)).setText(R.string.avatar);
        mAvatar = (HXWebImageView) avatarLy.findViewById(R.id.avatar_image);
        mAvatar.setCircleImageUrl(HXUserManager.getInstance(this).getUserData().avatar);

        RelativeLayout nameLy = (RelativeLayout) findViewById(R.id.name_ly);
        nameLy.setOnClickListener(this);
        ((TextView) nameLy.findViewById(R.id.title)).setText(R.string.nickname);
        mNickname = (TextView) nameLy.findViewById(R.id.desc);
        // Each row's text starts from the stored user data; later changes arrive only through
        // onEvent.
        mNickname.setText(HXUserManager.getInstance(this).getUserData().name);

        RelativeLayout introLy = (RelativeLayout) findViewById(R.id.intro_ly);
        introLy.setOnClickListener(this);
        ((TextView) introLy.findViewById(R.id.title)).setText(R.string.profile_intro);
        mIntro = (TextView) introLy.findViewById(R.id.desc);
        mIntro.setText(HXUserManager.getInstance(this).getUserData().intro);

        RelativeLayout locationLy = (RelativeLayout) findViewById(R.id.location_ly);
        locationLy.setOnClickListener(this);
        ((TextView) locationLy.findViewById(R.id.title)).setText(R.string.location);
        mLocation = (TextView) locationLy.findViewById(R.id.desc);
        mLocation.setText(HXUserManager.getInstance(this).getUserData().location);

        RelativeLayout birthLy = (RelativeLayout) findViewById(R.id.birth_ly);
        birthLy.setOnClickListener(this);
        ((TextView) birthLy.findViewById(R.id.title)).setText(R.string.birth);
        mBirth = (TextView) birthLy.findViewById(R.id.desc);
        mBirth.setText(HXUserManager.getInstance(this).getUserData().birthday);

        RelativeLayout mobileLy = (RelativeLayout) findViewById(R.id.mobile_ly);
        mobileLy.setOnClickListener(this);
        ((TextView) mobileLy.findViewById(R.id.title)).setText(R.string.mobile);
        mMobile = (TextView) mobileLy.findViewById(R.id.desc);
        mMobile.setText(HXUserManager.getInstance(this).getUserData().mobile);

        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering balances the register call in onCreate, so a destroyed instance no longer
        // gets bus events.
        HXEvent.getBus().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Text rows open the editor with a path that HXModifyActivity matches by prefix; the
        // avatar row opens the source dialog.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            case R.id.avatar_ly:
                initAlertDialog();
                break;

            case R.id.name_ly:
                HX2Uri.toUriAct(this, "haixiu://modify/nickname");
                break;

            case R.id.intro_ly:
                HX2Uri.toUriAct(this, "haixiu://modify/intro");
                break;

            case R.id.location_ly:
                HX2Uri.toUriAct(this, "haixiu://modify/location");
                break;

            case R.id.birth_ly:
                HX2Uri.toUriAct(this, "haixiu://modify/birthday");
                break;
        }
    }

    /**
     * Absolute path of the image to upload. It is set before the camera starts, read when the
     * camera returns, and replaced by the picked file's path for album results.
     */
    private String capturePath = null;// 图片存放路径

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written on every save, including when it is null, and read back in onCreate.
        outState.putString("capture_path", capturePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, and the avatar stays as it is.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == REQ_FROM_CAMERA) {
                // The camera wrote to the EXTRA_OUTPUT file, so the result intent is not read; the
                // path set before launch is used instead.
                changeAvatar(capturePath);

            } else if (requestCode == REQ_FROM_ALBUM) {
                // Cleared first, so a failed lookup below cannot upload an earlier camera file.
                capturePath = null;
                Uri uri = data.getData();
                String[] proj = { MediaStore.Images.Media.DATA };
                // Resolves the picked content URI to a file path through the DATA column. A null
                // or empty cursor, or one without that column, leaves the path null.
                Cursor cursor = managedQuery(uri, proj, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA);
                    if (columnIndex >= 0 && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        capturePath = cursor.getString(columnIndex);
                    }
                }
                // A null path makes changeAvatar return without uploading.
                changeAvatar(capturePath);
            }
        }
    }

    /**
     * Decodes the file at its own dimensions, scales the result with a 160 by 160 target and
     * uploads it under a name from HXUtils.getImageName; an empty path or an image that can't be
     * decoded sends nothing.
     */
    private void changeAvatar(final String path) {
        if (!TextUtils.isEmpty(path)) {
            int imageW, imageH;
            int[] imageSize = new int[2];
            // getImageDimension fills imageSize with the width at index 0 and the height at index
            // 1.
            ImageUtils.getImageDimension(path, imageSize);
            imageW = imageSize[0];
            imageH = imageSize[1];

            Bitmap bitmap = ImageUtils.getDiskBitmapSync(path, imageW, imageH);
            if(bitmap != null) {
                Bitmap resizedBitmap = ImageUtils.resizeBitmap(bitmap, 160, 160);
                // Progress is shown only once a bitmap exists, so hideProgress in either callback
                // always has a matching show.
                showProgress();
                ProfileApi.postAvatar(HXUtils.getImageName(resizedBitmap), resizedBitmap, new UICallback<HXLoginData>() {
                    @Override
                    public void onSuccess(HXLoginData response) {
                        hideProgress();
                        // The user data is updated even while this screen is finishing, so later
                        // screens read the new avatar.
                        HXUserManager.getInstance(HXProfileSettingActivity.this).updateLoginUser(response);
                        if (!isFinishing()) {
                            mAvatar.setCircleImageUrl(response.avatar);
                            // This intent has no extras, so onEvent here matches no branch and
                            // changes no row.
                            Intent intent = new Intent("hx_modify_profile");
                            HXEvent.getBus().post(intent);
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        hideProgress();
                    }
                });
            }
        }
    }

    /**
     * Builds a two-item chooser; the item index, 0 for camera and 1 for album, follows the order
     * of choices.
     */
    private void initAlertDialog() {
        String[] choices = {
                getResources().getString(R.string.user_info_upload_from_camera),
                getResources().getString(R.string.user_info_upload_from_album)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case 0:// 从相机获取
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Each capture gets a new file, named after the current time in
                        // milliseconds, under the external cache directory path followed by
                        // image/.
                        String outFilePath = getExternalCacheDir() + "image/";
                        File dir = new File(outFilePath);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        capturePath = outFilePath + System.currentTimeMillis()
                                + ".jpg";
                        intent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(
                                        capturePath)));
                        intent.putExtra(
                                MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        // startActivityForResult throws when no app handles the intent, and the
                        // catch turns that into a toast instead of a crash.
                        try {
                            startActivityForResult(intent, REQ_FROM_CAMERA);
                        } catch (Exception e) {
                            HXToast.makeText(
                                    HXProfileSettingActivity.this,
                                    R.string.user_info_camera_open_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:// 从相册获取
                        Intent getImage = new Intent(
                                Intent.ACTION_GET_CONTENT);
                        // Asks for openable content of any image type; onActivityResult resolves
                        // the returned URI to a path.
                        getImage.addCategory(Intent.CATEGORY_OPENABLE);
                        getImage.setType("image/*");
                        try {
                            startActivityForResult(getImage,
                                    REQ_FROM_ALBUM);
                        } catch (Exception e) {
                            HXToast.makeText(
                                    HXProfileSettingActivity.this,
                                    R.string.user_info_album_not_found,
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;

                }
                // The dialog is dismissed after either choice, whether or not the launch
                // succeeded.
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Otto calls this for every Intent posted on the bus while this screen is registered.
     */
    @Subscribe
    public void onEvent(Intent intent) {
        if(intent != null && "hx_modify_profile".equals(intent.getAction())) {
            // Keys are tried in the order nickname, intro, location, birthday, mobile, and only
            // the first non-empty one is applied; for example, an intent with an empty intro and a
            // set location updates only the location row.
            if(!TextUtils.isEmpty(intent.getStringExtra("nickname"))) {
                mNickname.setText(intent.getStringExtra("nickname"));
            } else if(!TextUtils.isEmpty(intent.getStringExtra("intro"))) {
                mIntro.setText(intent.getStringExtra("intro"));
            } else if(!TextUtils.isEmpty(intent.getStringExtra("location"))) {
                mLocation.setText(intent.getStringExtra("location"));
            } else if(!TextUtils.isEmpty(intent.getStringExtra("birthday"))) {
                mBirth.setText(intent.getStringExtra("birthday"));
            } else if(!TextUtils.isEmpty(intent.getStringExtra("mobile"))) {
                mMobile.setText(intent.getStringExtra("mobile"));
            }
        }
    }
}
