/*
 * Hosts the screen for writing or editing a post: a title in the list header, an ordered list of
 * image and text items in the middle, and location, anonymity and sync switches in the footer.
 * Add, edit and delete taps arrive from PublishListAdapter. Adding and editing open picker, camera
 * or image-editor screens, and their results come back through onActivityResult at the position
 * saved before leaving. Switch states are kept in HXPreferenceManager, and turning sync on checks
 * the Douban login and reads four cookies from the WebView cookie store. Publishing packs
 * everything into a PublishData for HXPublishingActivity, and the screen closes when a success
 * event arrives on the event bus.
 */
package com.galmetix.haixiu.publish.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.photo.ImageScanHelper;
import com.galmetix.haixiu.profile.ProfileApi;
import com.galmetix.haixiu.publish.adapter.PublishListAdapter;
import com.galmetix.haixiu.publish.data.PublishData;
import com.galmetix.haixiu.publish.data.PublishItemData;
import com.galmetix.haixiu.publish.view.SelectAddTypePopWindow;
import com.galmetix.haixiu.utils.LocationHelper;
import com.galmetix.haixiu.view.HXToast;
import com.galmetix.haixiu.view.SwitchButton;
import com.galmetix.hxapi.HXPreferenceManager;
import com.galmetix.sdk.util.HX2Uri;
import com.galmetix.sdk.util.HXEvent;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the back and publish buttons directly, and every other tap through the adapter and
 * switch callbacks set up in initListener.
 */
public class HXPublishActivity extends HXBaseAct implements View.OnClickListener {

    /**
     * Computed once when the class loads, from the external storage root; each camera shot gets
     * its own timestamped file under this folder.
     */
    private static final String IMAGE_CAMERA_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/haixiu/camera/";

    private ListView mListView;
    private PublishListAdapter mAdapter;

    private ViewGroup mHeaderView;
    private EditText mPublishTitle;

    private ViewGroup mFooterView;
    private TextView mLocationText;
    private SwitchButton mLocationSwitchBtn;
    private SwitchButton mAnonymitySwitchBtn;
    private SwitchButton mSyncSwitchBtn;

    /**
     * Filled only by getCookie after a successful login check and read only when publishing with
     * sync on; they stay null until a cookie with that name is found.
     */
    private String bid, ue, dbcl2, ck;

    private SelectAddTypePopWindow mSelectPopWindow;

    /**
     * Saved before leaving for another screen, because onActivityResult gets no position back and
     * must know where to insert or replace.
     */
    private int mPendingAddPosition;
    private int mPendingEditPosition;
    //拍照图片的保存路径
    private String mImagePathFromCamera;

    /**
     * These four are read once from the launching intent and passed unchanged into PublishData;
     * mTid and mDBTid are null when the caller sends no such extra.
     */
    private boolean mIsEdit;
    private boolean mIsEditDouban;
    private String mTid;
    private String mDBTid;

    /**
     * Tell apart the three kinds of result that return to onActivityResult.
     */
    private static final int IMAGE_PICKER_USE_CAMERA_REQUEST_CODE = 1001;
    private static final int IMAGE_PICKER_USE_ALBUM_REQUEST_CODE = 1002;
    private static final int IMAGE_EDIT_REQUEST_CODE = 1003;

    /**
     * Extra keys for callers that start this screen; the last three are also preference keys, so
     * the switches reopen in the state the user last chose.
     */
    public static final String KEY_IS_EDIT = "key_is_edit";
    //是否编辑的豆瓣内容
    public static final String KEY_PUBLISH_IS_DOUBAN = "key_publish_is_douban";
    public static final String KEY_PUBLISH_TID = "key_publish_tid";
    public static final String KEY_PUBLISH_DOUBAN_TID = "key_publish_douban_tid";
    public static final String KEY_PUBLISH_TITLE = "key_publish_title";
    public static final String KEY_PUBLISH_ITEM_LIST = "key_publish_item_list";
    public static final String KEY_LAST_PUBLISH_IS_LOCATION = "key_last_publish_is_location";
    public static final String KEY_LAST_PUBLISH_IS_ANONYMITY = "key_last_publish_is_anonymity";
    public static final String KEY_LAST_PUBLISH_IS_SYNC_TO_DOUBAN = "key_last_publish_is_sync_to_douban";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera's file survives the system recreating this screen while the camera is in front.
        if (savedInstanceState != null) {
            mImagePathFromCamera = savedInstanceState.getString("camera_path");
        }
        HXEvent.getBus().register(this);

        mIsEdit = getIntent().getBooleanExtra(KEY_IS_EDIT, false);
        mIsEditDouban = getIntent().getBooleanExtra(KEY_PUBLISH_IS_DOUBAN, false);
        mTid = getIntent().getStringExtra(KEY_PUBLISH_TID);
        mDBTid = getIntent().getStringExtra(KEY_PUBLISH_DOUBAN_TID);

        setContentView(R.layout.publish_ly);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.publish_btn).setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.listview);
        // The header takes list row 0, so adapter position p appears as list row p + 1.
        mHeaderView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.publish_header_ly, null);
        mPublishTitle = (EditText) mHeaderView.findViewById(R.id.publish_title);
        mListView.addHeaderView(mHeaderView);

        mFooterView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.publish_footer_ly, null);
        mLocationText = (TextView) mFooterView.findViewById(R.id.location_text);
        mLocationSwitchBtn = (SwitchButton) mFooterView.findViewById(R.id.location_switch_btn);
        mAnonymitySwitchBtn = (SwitchButton) mFooterView.findViewById(R.id.anonymity_switch_btn);
        mSyncSwitchBtn = (SwitchButton) mFooterView.findViewById(R.id.sync_switch_btn);
        mListView.addFooterView(mFooterView);

        // The adapter is told whether this is an edit before any data arrives.
        mAdapter = new PublishListAdapter(mIsEdit);
        mListView.setAdapter(mAdapter);

        initListener();

        //读数据
        mPublishTitle.setText(getIntent().getStringExtra(KEY_PUBLISH_TITLE));
        // A missing item list becomes an empty list, so the adapter never holds null.
        ArrayList<PublishItemData> imagesList = (ArrayList<PublishItemData>) getIntent().getSerializableExtra(KEY_PUBLISH_ITEM_LIST);
        if (imagesList == null) {
            imagesList = new ArrayList<PublishItemData>();
        }

        mAdapter.setData(imagesList);
        // The saved switch states are restored before the screen is shown; the default is OFF when
        // nothing has been saved.
        if (HXPreferenceManager.instance().getBoolean(KEY_LAST_PUBLISH_IS_LOCATION, false)) {
            mLocationSwitchBtn.setStatus(SwitchButton.STATUS.ON);
        } else {
            mLocationSwitchBtn.setStatus(SwitchButton.STATUS.OFF);
        }
        if (HXPreferenceManager.instance().getBoolean(KEY_LAST_PUBLISH_IS_ANONYMITY, false)) {
            mAnonymitySwitchBtn.setStatus(SwitchButton.STATUS.ON);
        } else {
            mAnonymitySwitchBtn.setStatus(SwitchButton.STATUS.OFF);
        }
        if (HXPreferenceManager.instance().getBoolean(KEY_LAST_PUBLISH_IS_SYNC_TO_DOUBAN, false)) {
            mSyncSwitchBtn.setStatus(SwitchButton.STATUS.ON);
        } else {
            mSyncSwitchBtn.setStatus(SwitchButton.STATUS.OFF);
        }

        // When editing, the sync rows are hidden, and the publish handler also forces syncDouban
        // to false, so a stored ON state has no effect.
        if (mIsEdit) {
            mFooterView.findViewById(R.id.sync_ly).setVisibility(View.GONE);
            mFooterView.findViewById(R.id.sync_line).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HXEvent.getBus().unregister(this);
        // A fix still awaited would reach this screen after it is gone.
        LocationHelper.getInstance(this).stopLocation();
        LocationHelper.getInstance(this).setGetLocationListener(null);
    }


    /**
     * Otto subscriber, live between register in onCreate and unregister in onDestroy; it closes
     * this editor once publishing or editing reports success.
     */
    @Subscribe
    public void onEvent(Intent intent) {

        if (intent != null) {
            if ("hx_publish_success".equals(intent.getAction())
                    || "hx_edit_success".equals(intent.getAction())) {

                finish();
            }
        }
    }

    /**
     * Must run after the adapter and the three footer switches exist, because every listener here
     * is attached to them.
     */
    private void initListener() {
        mAdapter.setOnClickAddListener(new PublishListAdapter.OnClickAddListener() {
            @Override
            public void onClickAdd(int position) {
                addItem(position);
            }
        });

        mAdapter.setOnClickEditListener(new PublishListAdapter.OnClickEditListener() {

            @Override
            public void onClickEdit(int position) {
                // Kept so the edited result can replace the same item when IMAGE_EDIT_REQUEST_CODE
                // returns.
                mPendingEditPosition = position;

                Intent intent = new Intent(HXPublishActivity.this, HXEditImageActivity.class);
                intent.putExtra(HXEditImageActivity.KEY_EDIT_IMAGE_PATH, mAdapter.getData().get(position).originImagePath);
                startActivityForResult(intent, IMAGE_EDIT_REQUEST_CODE);
            }
        });

        mAdapter.setOnClickDelListener(new PublishListAdapter.OnClickDelListener() {
            @Override
            public void onClickDel(int position) {
                // Only image deletions are limited. With items [image, text, image] either image
                // may be deleted because the count is 2; with [image, text] deleting the image is
                // refused with a toast. Text items always go to the confirmation dialog.
                if (mAdapter.getData().get(position).type == PublishItemData.TYPE_IMAGE) {
                    int imageCount = 0;
                    for (int i = 0; i < mAdapter.getData().size(); i++) {
                        if (mAdapter.getData().get(i).type == PublishItemData.TYPE_IMAGE) {
                            imageCount++;
                        }
                    }
                    if (imageCount < 2) {
                        HXToast.makeText(HXPublishActivity.this, "至少保留一张图片", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                checkDeleteDialog(position);
            }
        });

        mAdapter.setOnClickOkListener(new PublishListAdapter.OnClickOkListener() {
            @Override
            public void onClickOk(int position) {
                hideKeyboard();
            }
        });

        mAdapter.setOnClickEditTextListener(new PublishListAdapter.OnClickEditTextListener() {
            @Override
            public void onClick(int position) {
                // Adds one for the header row, so adapter item 0 scrolls to list row 1.
                mListView.setSelection(position + 1);
            }
        });

        mLocationSwitchBtn.setOnStatusChangeListener(new SwitchButton.OnStatusChangeListener() {

            @Override
            public void onChange(SwitchButton.STATUS status) {
                if (status == SwitchButton.STATUS.ON) {
                    // The choice is stored right away, so it carries over to the next publish even
                    // if this one is abandoned.
                    HXPreferenceManager.instance().setBoolean(KEY_LAST_PUBLISH_IS_LOCATION, true);

                    mLocationText.setText("定位中...");
                    //开始定位
                    LocationHelper.getInstance(HXPublishActivity.this).setGetLocationListener(new LocationHelper.GetLocationListener() {
                        @Override
                        public void getSuccess(String location) {
                            mLocationText.setText(location);
                            // Location is stopped after the first fix, so the label keeps the
                            // first result.
                            LocationHelper.getInstance(HXPublishActivity.this).stopLocation();
                        }

                        @Override
                        public void getFailed(String msg) {
                            HXToast.makeText(HXPublishActivity.this, msg, Toast.LENGTH_LONG).show();
                            LocationHelper.getInstance(HXPublishActivity.this).stopLocation();
                        }
                    });
                    LocationHelper.getInstance(HXPublishActivity.this).startLocation();

                } else {
                    HXPreferenceManager.instance().setBoolean(KEY_LAST_PUBLISH_IS_LOCATION, false);

                    // Resets the label text; location is only sent when the switch is ON, so this
                    // text is never published.
                    mLocationText.setText("显示位置");
                    LocationHelper.getInstance(HXPublishActivity.this).stopLocation();
                }
            }
        });

        mAnonymitySwitchBtn.setOnStatusChangeListener(new SwitchButton.OnStatusChangeListener() {
            @Override
            public void onChange(SwitchButton.STATUS status) {
                if (status == SwitchButton.STATUS.ON) {
                    HXPreferenceManager.instance().setBoolean(KEY_LAST_PUBLISH_IS_ANONYMITY, true);
                    // Anonymity and sync are exclusive: turning one on turns the other off.
                    mSyncSwitchBtn.setStatus(SwitchButton.STATUS.OFF);
                } else {
                    HXPreferenceManager.instance().setBoolean(KEY_LAST_PUBLISH_IS_ANONYMITY, false);
                }
            }
        });

        mSyncSwitchBtn.setOnStatusChangeListener(new SwitchButton.OnStatusChangeListener() {
            @Override
            public void onChange(SwitchButton.STATUS status) {
                if (status == SwitchButton.STATUS.ON) {
                    HXPreferenceManager.instance().setBoolean(KEY_LAST_PUBLISH_IS_SYNC_TO_DOUBAN, true);
                    mAnonymitySwitchBtn.setStatus(SwitchButton.STATUS.OFF);

                    // The check is asynchronous. On failure the login page opens, and when the
                    // user comes back onResume checks again.
                    ProfileApi.checkDoubanLogin(new ProfileApi.CheckCallback() {
                        @Override
                        public void onSuccess() {
                            getCookie();
                        }

                        @Override
                        public void onFailed() {
                            HX2Uri.toUriAct(HXPublishActivity.this, "http://www.douban.com/accounts/login");
                        }
                    });
                } else {
                    HXPreferenceManager.instance().setBoolean(KEY_LAST_PUBLISH_IS_SYNC_TO_DOUBAN, false);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, including after the login page, so cookies are
        // re-read and the switch turns off when the login still fails.
        if (mSyncSwitchBtn.getStatus() == SwitchButton.STATUS.ON) {
            ProfileApi.checkDoubanLogin(new ProfileApi.CheckCallback() {
                @Override
                public void onSuccess() {
                    getCookie();
                }

                @Override
                public void onFailed() {

                    mSyncSwitchBtn.setStatus(SwitchButton.STATUS.OFF);
                }
            });
        }
    }

    private void getCookie() {
        // Syncs the WebView cookie store first, so cookies set by a recent login in the web page
        // are included in the read below.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
        cookieSyncManager.sync();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieStr = cookieManager.getCookie("http://www.douban.com/");
        // With no cookies stored the four fields keep their earlier values, null on first use.
        if (cookieStr == null) {
            return;
        }

        // Only double-quoted values are matched; a cookie with an unquoted value is not found and
        // its field is left unchanged.
        Pattern bidPattern = Pattern.compile("bid=\"[^;]+\"", Pattern.CASE_INSENSITIVE);
        Matcher bidMatcher = bidPattern.matcher(cookieStr);
        if (bidMatcher.find()) {
            // Strips the 5-character prefix bid=" and the closing quote: a match bid="abc" gives
            // abc.
            bid = bidMatcher.group().substring(5, bidMatcher.group().length() - 1);
        }

        Pattern uePattern = Pattern.compile("ue=\"[^;]+\"", Pattern.CASE_INSENSITIVE);
        Matcher ueMatcher = uePattern.matcher(cookieStr);
        if (ueMatcher.find()) {
            // Same stripping with the 4-character prefix ue=".
            ue = ueMatcher.group().substring(4, ueMatcher.group().length() - 1);
        }

        Pattern dbcl2Pattern = Pattern.compile("dbcl2=\"[^;]+\"", Pattern.CASE_INSENSITIVE);
        Matcher dbcl2Matcher = dbcl2Pattern.matcher(cookieStr);
        if (dbcl2Matcher.find()) {
            // Same stripping with the 7-character prefix dbcl2=".
            dbcl2 = dbcl2Matcher.group().substring(7, dbcl2Matcher.group().length() - 1);
        }

        Pattern ckPattern = Pattern.compile("ck=\"[^;]+\"", Pattern.CASE_INSENSITIVE);
        Matcher ckMatcher = ckPattern.matcher(cookieStr);
        if (ckMatcher.find()) {
            // Same stripping with the 4-character prefix ck=".
            ck = ckMatcher.group().substring(4, ckMatcher.group().length() - 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                checkBackDialog();
                break;
            case R.id.publish_btn:
                // An empty title stops publishing; whitespace alone counts as a title.
                if (mPublishTitle.getText().toString().length() < 1) {
                    HXToast.makeText(this, "还没有标题", Toast.LENGTH_LONG).show();
                    return;
                }
                //发布
                Intent intent = new Intent(this, HXPublishingActivity.class);
                PublishData data = new PublishData();
                data.title = mPublishTitle.getText().toString();
                data.setContentData(mAdapter.getData());
                // The location sent is the label text at tap time, and only when the switch is ON;
                // otherwise an empty string.
                data.location = mLocationSwitchBtn.getStatus() == SwitchButton.STATUS.ON ? mLocationText.getText().toString() : "";
                data.anonymity = mAnonymitySwitchBtn.getStatus() == SwitchButton.STATUS.ON;
                if (mIsEdit) {
                    data.syncDouban = false;
                } else {
                    data.syncDouban = mSyncSwitchBtn.getStatus() == SwitchButton.STATUS.ON;
                }
                if (data.syncDouban) {
                    // All four cookies are required. If any is missing the user is told, sync is
                    // switched off and publishing stops, so a second tap publishes without sync.
                    if (TextUtils.isEmpty(bid) || TextUtils.isEmpty(dbcl2) || TextUtils.isEmpty(ue) || TextUtils.isEmpty(ck)) {
                        HXToast.makeText(this, "同步豆瓣数据出错，请重试！", Toast.LENGTH_LONG).show();
                        mSyncSwitchBtn.setStatus(SwitchButton.STATUS.OFF);
                        // Leaves the switch without starting HXPublishingActivity.
                        break;
                    } else {
                        data.bid = bid;
                        data.dbcl2 = dbcl2;
                        data.ue = ue;
                        data.ck = ck;
                    }
                }
                // Edit identifiers pass through unchanged; for a new post they are null and isEdit
                // is false.
                data.tid = mTid;
                data.isEdit = mIsEdit;
                data.isEditDouban = mIsEditDouban;
                data.dbtid = mDBTid;

                // HXPublishingActivity reads the whole post from the single extra named
                // publishData.
                intent.putExtra("publishData", data);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the read in onCreate, so the camera file path is not lost if the screen is
        // recreated while the camera is open.
        outState.putString("camera_path", mImagePathFromCamera);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, so a cancelled camera, picker or editor leaves the
        // list unchanged.
        if (requestCode == IMAGE_PICKER_USE_CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {

            //在相册上显示
            ImageScanHelper.makeSystemScan(new File(mImagePathFromCamera), HXPublishActivity.this);

            // The camera wrote straight to the file chosen in takeCamera, so the result intent
            // itself is not read.
            addImageItem(mPendingAddPosition, mImagePathFromCamera);

        } else if (requestCode == IMAGE_PICKER_USE_ALBUM_REQUEST_CODE && resultCode == RESULT_OK) {

            // The album picker returns one image path as a string extra.
            String path = data.getStringExtra(HXImagePickerActivity.KEY_SELECTED_IMAGE_PATH);
            addImageItem(mPendingAddPosition, path);

        } else if (requestCode == IMAGE_EDIT_REQUEST_CODE && resultCode == RESULT_OK) {
            PublishItemData itemData = (PublishItemData) data.getSerializableExtra(HXEditImageActivity.KEY_EDITED_IMAGE_DATA);
            // Replaces the item at the position saved when the edit began instead of inserting a
            // new one.
            mAdapter.replaceData(mPendingEditPosition, itemData);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the insert position, then shows the chooser; every choice that adds an item reads
     * mPendingAddPosition.
     */
    private void addItem(int position) {
        mPendingAddPosition = position;
        // The pop window and its listener are built once and reused, so the listener reads the
        // field for the latest position and not the first one.
        if (mSelectPopWindow == null) {
            mSelectPopWindow = new SelectAddTypePopWindow(HXPublishActivity.this);
            mSelectPopWindow.setOnClickItemListener(new SelectAddTypePopWindow.OnClickItemListener() {
                @Override
                public void onClick(int type) {
                    // Type 0 opens the album picker, type 1 the camera; any other type adds an
                    // empty text item straight away with no result to wait for.
                    if (type == 0) {
                        //打开相册选择要发布的图片
                        Intent intent = new Intent(HXPublishActivity.this, HXImagePickerActivity.class);
                        intent.putExtra("from_publish", true);
                        startActivityForResult(intent, IMAGE_PICKER_USE_ALBUM_REQUEST_CODE);

                    } else if (type == 1) {
                        takeCamera();
                    } else {
                        //文字
                        PublishItemData itemData = new PublishItemData();
                        itemData.type = PublishItemData.TYPE_TEXT;
                        mAdapter.addData(mPendingAddPosition, itemData);
                    }
                }
            });
        }
        mSelectPopWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
    }

    /**
     * Builds an image item from a file path and inserts it at the given adapter position; used for
     * both camera and album results.
     */
    private void addImageItem(int position, String path) {
        PublishItemData itemData = new PublishItemData();
        itemData.type = PublishItemData.TYPE_IMAGE;
        itemData.originImagePath = path;
        mAdapter.addData(position, itemData);
    }

    private void takeCamera() {
        //照相
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A new name for each shot, for example the folder path plus 1700000000000_camera.png, so
        // earlier photos are not overwritten.
        mImagePathFromCamera = IMAGE_CAMERA_FOLDER_PATH + System.currentTimeMillis() + "_camera.png";

        File imageFromCamera = new File(mImagePathFromCamera);

        // The folder may not exist yet, and the camera app cannot write into a missing directory.
        imageFromCamera.getParentFile().mkdirs();
        Uri saveUri = Uri.fromFile(imageFromCamera);

        // EXTRA_OUTPUT makes the camera write the full image to this file, which onActivityResult
        // then uses.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);

        // Starting an intent with no matching app throws ActivityNotFoundException, so a camera
        // app is checked for first and a toast is shown when there is none.
        List<ResolveInfo> packageList = getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        if (packageList != null && packageList.size() > 0) {
            //有第三方的软件可以处理你这个intent
            startActivityForResult(intent, IMAGE_PICKER_USE_CAMERA_REQUEST_CODE);
        } else {
            //没有第三方软件来处理你这个intent
            HXToast.makeText(this, getString(R.string.no_camera_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The position is captured when the dialog opens, and the item is removed only after the user
     * confirms.
     */
    private void checkDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("删除后内容无法恢复");

        builder.setTitle("确定删除吗？");

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mAdapter.removeData(position);
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Back never closes the screen directly; the draft is dropped only after the user confirms.
     */
    private void checkBackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("退出后编辑的内容无法恢复");

        builder.setTitle("确定要退出发布吗？");

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
