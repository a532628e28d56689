/*
 * Lets the user pick images from the device's photo folders, or take a new one with the camera,
 * then either returns one path to the caller or opens HXPublishActivity with the chosen images.
 * onCreate wires a photo grid, an album list that the title shows and hides, and a background load
 * of all photos grouped by folder path into mData; parseData then shows a default album once that
 * load finishes. When launched with the from_publish extra, one tap or one camera shot ends the
 * screen with KEY_SELECTED_IMAGE_PATH. Otherwise selections build up, and the next button or a
 * camera shot goes through next() to the publish screen.
 */
package com.galmetix.haixiu.publish.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.base.HXBaseAct;
import com.galmetix.haixiu.photo.ImageScanHelper;
import com.galmetix.haixiu.photo.PhotoData;
import com.galmetix.haixiu.photo.PhotoServiceLocal;
import com.galmetix.haixiu.publish.adapter.AlbumListViewAdapter;
import com.galmetix.haixiu.publish.adapter.HXImagePickerAdapter;
import com.galmetix.haixiu.publish.data.PublishItemData;
import com.galmetix.haixiu.view.HXToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HXImagePickerActivity extends HXBaseAct implements View.OnClickListener {

    private static final int IMAGE_PICKER_USE_CAMERA_REQUEST_CODE = 1001;
    /**
     * Camera shots are written under the external storage root in this folder; takeCamera creates
     * it when needed.
     */
    private static final String IMAGE_CAMERA_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/haixiu/camera/";

    /**
     * Result extra that carries the chosen file path back to the caller in single-pick mode.
     */
    public static final String KEY_SELECTED_IMAGE_PATH = "key_selected_image_path";

    private GridView mGridView;
    private HXImagePickerAdapter mAdapter;
    private ListView mAlbumListView;
    private TextView mTitle;
    private TextView mNextBtn;

    private AlbumListViewAdapter mAlbumListViewAdapter;

    /**
     * Maps an album folder path to the photos in that folder. It stays null until the background
     * load finishes; getAlbumList and getDefaultAlbum treat null or empty as no albums.
     */
    private HashMap<String, List<PhotoData>> mData;
    /**
     * Path the camera was told to save to. It is set before the camera launches and read again in
     * onActivityResult.
     */
    private String mImagePathFromCamera;
    /**
     * Set from the caller's from_publish extra; true switches every exit to returning a single
     * path.
     */
    private boolean mFromPublish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera's file survives the system recreating this screen while the camera is in front.
        if (savedInstanceState != null) {
            mImagePathFromCamera = savedInstanceState.getString("camera_path");
        }
        setContentView(R.layout.image_picker_ly);

        findViewById(R.id.back_btn).setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setOnClickListener(this);
        mNextBtn = (TextView) findViewById(R.id.next_btn);
        mNextBtn.setOnClickListener(this);

        mGridView = (GridView) findViewById(R.id.gridview);
        mAdapter = new HXImagePickerAdapter(this);
        mGridView.setAdapter(mAdapter);
        mAdapter.setOnClickTakeCameraListener(new HXImagePickerAdapter.OnClickTakeCameraListener() {
            @Override
            public void onClickTakeCamera() {
                takeCamera();
            }
        });

        mAdapter.setOnClickImageListener(new HXImagePickerAdapter.OnClickImageListener() {
            @Override
            public void onClickImage() {
                // In single-pick mode the tapped image is taken as the first selected entry,
                // returned to the caller, and the screen closes at once.
                if (mFromPublish) {
                    Intent intent = new Intent();
                    intent.putExtra(KEY_SELECTED_IMAGE_PATH, mAdapter.getSelectedImages().get(0));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // In multi-pick mode the button label shows the count: three selected images
                    // give "下一步(3)", and none gives the plain label.
                    if (mAdapter.getSelectedImages().size() == 0) {
                        mNextBtn.setText("下一步");
                    } else {
                        mNextBtn.setText("下一步(" + mAdapter.getSelectedImages().size() + ")");
                    }
                }
            }
        });

        mAlbumListView = (ListView) findViewById(R.id.album_listview);
        mAlbumListViewAdapter = new AlbumListViewAdapter();
        mAlbumListView.setAdapter(mAlbumListViewAdapter);
        mAlbumListViewAdapter.setOnAlbumSelectedListener(new AlbumListViewAdapter.OnAlbumSelectedListener() {
            @Override
            public void onAlbumSelected(String albumPath) {
                if (!TextUtils.isEmpty(albumPath)) {
                    // Only the last path segment becomes the title, so ".../DCIM/Camera" shows
                    // "Camera". The button label resets to the plain form.
                    String[] split = albumPath.split(File.separator);
                    mTitle.setText(split[split.length - 1]);
                    mNextBtn.setText("下一步");
                    mAdapter.setData(albumPath, mData.get(albumPath));
                    mAlbumListView.setVisibility(View.GONE);
                }
            }
        });

        // fetchAll(0, 0) runs off the main thread and its result is cast to a HashMap. parseData
        // is posted back because it touches views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mData = (HashMap<String, List<PhotoData>>) PhotoServiceLocal.getInstance()
                        .fetchAll(0, 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parseData();
                    }
                });
            }
        }).start();

        mFromPublish = getIntent().getBooleanExtra("from_publish", false);
        if (mFromPublish) {
            // Single-pick mode has no next step, so the button is hidden.
            mNextBtn.setVisibility(View.GONE);
            mAdapter.noSelected();
        } else {
            mNextBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
                // Tapping the title shows or hides the album list over the grid.
                if (mAlbumListView.getVisibility() == View.GONE) {
                    mAlbumListView.setVisibility(View.VISIBLE);
                } else {
                    mAlbumListView.setVisibility(View.GONE);
                }
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.next_btn:
                next(false);
                break;
            default:
                break;
        }
    }

    private void parseData() {
        // getDefaultAlbum returns "" when no photos were loaded, and the title then shows "没有照片"
        // with the album list left empty.
        String path = getDefaultAlbum();
        if (!TextUtils.isEmpty(path)) {
            String[] split = path.split(File.separator);
            mTitle.setText(split[split.length - 1]);
            mAdapter.setData(path, mData.get(path));
            mAlbumListViewAdapter.setData(getAlbumList());
        } else {
            mTitle.setText("没有照片");
        }
    }

    /**
     * Keys come out in HashMap iteration order, so the albums are not sorted.
     */
    private List<String> getAlbumList() {
        List<String> list = new ArrayList<>();
        if (mData != null && mData.size() > 0) {
            for (Map.Entry<String, List<PhotoData>> entry : mData.entrySet()) {
                list.add(entry.getKey());
            }
        }
        return list;
    }

    //默认打开系统照相机，如果没有再随机取一个
    private String getDefaultAlbum() {
        if (mData != null && mData.size() > 0) {
            // The keys are copied into an array so the search can keep a matching index.
            String[] keyArray = new String[mData.size()];
            int i = 0;
            for (Map.Entry<String, List<PhotoData>> entry : mData.entrySet()) {
                keyArray[i] = entry.getKey();
                i++;
            }
            int length = keyArray.length;
            int result = 0;
            // Finds the first key that contains DCIM and whose last segment is "100media" or
            // "camera", ignoring case. ".../DCIM/Camera" matches, but ".../DCIM/Screenshots" does
            // not. If nothing matches, result stays 0 and the first key in iteration order is
            // used.
            for (int j = 0; j < length; j++) {
                String key = keyArray[j];
                if (key.contains(Environment.DIRECTORY_DCIM)) {
                    String[] split = key.split(File.separator);
                    if (split[split.length - 1].equalsIgnoreCase("100media")
                            || split[split.length - 1].equalsIgnoreCase("camera")) {
                        result = j;
                        break;
                    }
                }
            }
            return keyArray[result];
        } else {
            return "";
        }
    }

    private void takeCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is a millisecond timestamp followed by "_camera.png", so separate shots
        // don't overwrite each other.
        mImagePathFromCamera = IMAGE_CAMERA_FOLDER_PATH + System.currentTimeMillis() + "_camera.png";
        File imageFromCamera = new File(mImagePathFromCamera);
        // The camera app writes into the EXTRA_OUTPUT location, so the parent folder must exist
        // first.
        imageFromCamera.getParentFile().mkdirs();
        Uri saveUri = Uri.fromFile(imageFromCamera);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        // When no activity can handle the capture intent, a toast is shown instead of starting it;
        // starting it would throw ActivityNotFoundException.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);
        if (resInfoList != null && resInfoList.size() > 0) {
            startActivityForResult(intent, IMAGE_PICKER_USE_CAMERA_REQUEST_CODE);
        } else {
            HXToast.makeText(this, getString(R.string.no_camera_found), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, so the shot's path is still known if the screen is
        // recreated while the camera is open.
        outState.putString("camera_path", mImagePathFromCamera);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled shots and other request codes skip straight to the superclass.
        if (requestCode == IMAGE_PICKER_USE_CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
            // The new file is handed to ImageScanHelper.makeSystemScan before it is returned or
            // published.
            ImageScanHelper.makeSystemScan(new File(mImagePathFromCamera), HXImagePickerActivity.this);
            if (mFromPublish) {
                Intent intent = new Intent();
                intent.putExtra(KEY_SELECTED_IMAGE_PATH, mImagePathFromCamera);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                next(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With addFromCamera true, only the new shot is published and any grid selections are ignored.
     */
    protected void next(boolean addFromCamera) {
        ArrayList<String> selectPathList;
        if (addFromCamera) {
            selectPathList = new ArrayList<>();
            selectPathList.add(mImagePathFromCamera);
        } else {
            selectPathList = mAdapter.getSelectedImages();
        }
        // An empty selection shows a toast and leaves the user on this screen.
        if (checkSelection(selectPathList)) {
            ArrayList<PublishItemData> publishItemList = new ArrayList<>();
            // Each path becomes an image-type PublishItemData holding the original path, in the
            // order it was selected.
            for (int i = 0; i < selectPathList.size(); i++) {
                PublishItemData publishItemData = new PublishItemData();
                publishItemData.type = PublishItemData.TYPE_IMAGE;
                publishItemData.originImagePath = selectPathList.get(i);
                publishItemList.add(publishItemData);
            }
            // KEY_IS_EDIT false opens the publish screen for a new post. This screen finishes, so
            // pressing back there skips the picker.
            Intent intent = new Intent(HXImagePickerActivity.this, HXPublishActivity.class);
            intent.putExtra(HXPublishActivity.KEY_IS_EDIT, false);
            intent.putExtra(HXPublishActivity.KEY_PUBLISH_ITEM_LIST, publishItemList);
            startActivity(intent);
            finish();
        }
    }

    private boolean checkSelection(ArrayList<String> selection) {
        // A null or empty list shows the no-selection toast and returns false; any other list
        // returns true.
        if (selection == null || selection.size() == 0) {
            HXToast.makeText(this, getString(R.string.no_select_image), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

}
