/*
 * Shows a swipeable, zoomable full-screen gallery built from a list of image URLs. Each page's
 * PhotoView is created the first time its position is instantiated, cached by position, and filled
 * in when HXImageRequester delivers a bitmap. At that point a PhotoViewAttacher adds pinch and
 * double-tap zoom, closes the hosting Activity on a single tap, and offers a long-press dialog
 * that saves the bitmap. Saving checks external storage, builds a timestamped file name, and
 * passes the bitmap to a background task that writes a JPEG and asks the media scanner to index
 * it. Several listeners cast the context to Activity, so it must be one.
 */
package com.galmetix.haixiu.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.galmetix.haixiu.view.HXToast;
import com.galmetix.hximage.HXImageRequester;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import uk.co.senab.photoview.DefaultOnDoubleTapListener;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ZoomWatchAdapter extends PagerAdapter {
    /**
     * Evaluated once, when the class loads; the trailing slash lets it serve as a directory path.
     */
    public static final String IMAGE_SAVE_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/galmetix/image/";
    /**
     * Null until setData is called; getCount then reports zero pages.
     */
    private List<String> mImageList;
    /**
     * Filled once, from the container's measured size, on the first successful image load.
     */
    private Rect mBoundary;
    /**
     * Cast to Activity by the tap and long-press listeners, so any other Context type fails at
     * runtime.
     */
    private Context mCtx;
    private String mPublishName = "";

    /**
     * destroyItem stores null here rather than removing the key, so a later instantiateItem for
     * that position builds a new view and requests the image again.
     */
    private SparseArray<PhotoView> mImageViewList = new SparseArray<PhotoView>();
    /**
     * One attacher per position, replaced on reload and released in cleanUp.
     */
    private SparseArray<PhotoViewAttacher> mAttacherList = new SparseArray<PhotoViewAttacher>();

    public ZoomWatchAdapter(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Only the list is replaced; the position-keyed view and attacher caches are left as they are.
     */
    public void setData(List<String> imageList) {
        mImageList = imageList;
        notifyDataSetChanged();
    }

    /**
     * Releases every non-null attacher collected so far; the cached views and the array entries
     * are left in place.
     */
    public void cleanUp() {
        if (mAttacherList != null) {
            for (int i = 0; i < mAttacherList.size(); i++) {
                if (mAttacherList.valueAt(i) != null) {
                    mAttacherList.valueAt(i).cleanup();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mImageList == null ? 0 : mImageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page key returned by instantiateItem is the view itself, so identity comparison is
        // enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // A cached view is added back as is, without a new image request.
        PhotoView view = mImageViewList.get(position);
        final String imageUrl = mImageList.get(position);
        if (view == null) {
            view = new PhotoView(mCtx);
            mImageViewList.put(position, view);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(lp);
            // The request is asynchronous, so by the time the callback runs the page may already
            // have been destroyed.
            HXImageRequester.requestBitmap(mCtx, imageUrl, new HXImageRequester.OnRequestListener() {
                @Override
                public void onSuccess(final Bitmap bitmap) {
                    // A null slot means destroyItem ran in the meantime, so the bitmap is dropped
                    // instead of being attached to a view that is gone.
                    if (bitmap != null && !bitmap.isRecycled() && mImageViewList.get(position) != null) {
                        if (mBoundary == null) {
                            // If the container has not been measured yet, this rectangle is 0 by 0
                            // and is never recomputed.
                            mBoundary = new Rect(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());
                        }
                        mImageViewList.get(position).setImageBitmap(bitmap);
                        //对图片做attacher,为了可以放大缩小
                        PhotoViewAttacher attacher = new PhotoViewAttacher(mImageViewList.get(position));
                        attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // A single tap on the photo closes the whole viewer (see
                        // PhotoTapListener).
                        attacher.setOnPhotoTapListener(new PhotoTapListener());

                        //长按保存到本地
                        attacher.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
                                // A list dialog with one entry, built from the platform's simple
                                // list row layout.
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_list_item_1, android.R.id.text1);
                                adapter.add("保存到本地");
                                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The item index is ignored; picking the entry saves the
                                        // bitmap captured by onSuccess.
                                        saveBitmap(bitmap);
                                    }
                                }).setCancelable(true);
                                AlertDialog alertDialog = builder.create();
                                // Showing a dialog for an Activity that is finishing can fail for
                                // lack of a valid window, so the dialog is skipped in that case.
                                if (!((Activity)mCtx).isFinishing()) {
                                    alertDialog.show();
                                }
                                return false;
                            }
                        });
                        // The library's default handler steps the zoom level on each double tap of
                        // this attacher.
                        attacher.setOnDoubleTapListener(new DefaultOnDoubleTapListener(attacher));
                        // An attacher left from an earlier load of this position is released first.
                        if (mAttacherList.get(position) != null) {
                            mAttacherList.get(position).cleanup();
                        }
                        mAttacherList.put(position, attacher);
                    }
                }

                @Override
                public void onFailed() {

                }
            });
        }
        // The view is added straight away, even while its image is still loading.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the cached view is used; the object argument is ignored.
        View v = mImageViewList.get(position);
        if (v != null) {
            container.removeView(v);
            mImageViewList.put(position, null);
        }
    }

    /**
     * Storage must be mounted; otherwise a short toast says no SD card was found and nothing is
     * written.
     */
    private void saveBitmap(Bitmap bitmap) {
        String externalState = Environment.getExternalStorageState();
        if (!externalState.equals(Environment.MEDIA_MOUNTED)) {
            HXToast.makeText(mCtx, "未检测到SD卡", Toast.LENGTH_SHORT).show();
            return;
        }

        // Gives a name such as year-month-day hour.minute.second.jpeg, with dots in place of
        // colons. Two saves within the same second get the same name, and the second write
        // replaces the first.
        String filename = DateFormat.format("yyyy-MM-dd kk.mm.ss", System.currentTimeMillis()).toString() + ".jpeg";

        SaveBitmapTask task = new SaveBitmapTask(mCtx, filename ,mPublishName);
        task.execute(bitmap);
    }

    /**
     * A static nested class, so it keeps no reference to the adapter; everything it needs is
     * passed to the constructor.
     */
    private static class SaveBitmapTask extends AsyncTask<Bitmap, Void, Boolean> {

        private Context context = null;
        private String filename = null;
        private String name = "";

        public SaveBitmapTask(Context context, String filename ,String name) {
            this.context = context;
            this.filename = filename;
            this.name = name;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Runs on the main thread after doInBackground, so it can show the toast.
            if (success) {
                HXToast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
            } else {
                HXToast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Boolean doInBackground(Bitmap... params) {
            // Only the first bitmap is written; any others passed to execute are ignored.
            Bitmap bitmap = params[0];

            File path = new File(IMAGE_SAVE_FOLDER_PATH);
            File file = new File(path, filename);
            // If the directory cannot be created, the FileOutputStream constructor throws
            // IOException and the method returns false.
            try {
                //创建目录
                path.mkdirs();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100; the whole encoded JPEG is held in memory before it is written.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(baos.toByteArray());
                } finally {
                    // The stream is closed even when write throws; the exception still reaches the
                    // IOException handler below.
                    fos.close();
                }

                // The scan runs asynchronously and only logs its result; true is returned before
                // it completes.
                MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
            } catch (IOException e) {
                // Any IOException from mkdirs, open, write or close ends up here and leads to the
                // failure toast.
                Log.w("ExternalStorage", "Error writing " + file, e);
                return false;
            }
            return true;
        }
    }

    /**
     * Inner (non-static) class, because it needs the adapter's context to finish the Activity.
     */
    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {
        @Override
        public void onPhotoTap(View view, float x, float y) {
            ((Activity)mCtx).finish();
        }
    }
}
