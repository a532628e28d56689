/*
 * Reads rows from the MediaStore external images table and turns them into PhotoData entries
 * holding a path, a width, a height and the row id. scanAll makes a full pass, newest first. It
 * groups images by parent directory into every RemoteData whose PhotoKey size they strictly
 * exceed, and it returns the largest _ID seen. scanIncrease takes that id, collects only rows with
 * a greater _ID, and returns the new maximum for the following call. scanLimit filters an existing
 * grouped result by size without querying the store, and makeSystemScan asks the media scanner to
 * index one file.
 */
package com.galmetix.haixiu.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageScanHelper {
    /**
     * Folder key used when an image's parent directory path is empty.
     */
    public static final String NO_FOLDER = "image_no_folder";

    /**
     * @param context 上下文
     * @param result  数据存储结果集
     * @return 返回扫描到的图片MaxRowId
     */
    static int scanAll(Context context, HashMap<PhotoServiceRemote.PhotoKey, RemoteData> result) {
        Cursor cursor = null;
        // Raised for every row, including rows skipped below, so a later incremental scan starts
        // past them too.
        int maxId = 0;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            try {
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
            } catch (NoSuchFieldError error) {
                // A NoSuchFieldError from the query is treated like an empty store and yields 0.
                return 0;
            }
            if (cursor == null) {
                return 0;
            }
            if (cursor.getCount() <= 0) {
                cursor.close();
                return 0;
            }
            final int columnIntId = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            // One options object is reused for every row and is only used for bounds decoding on
            // older platforms.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                //获取图片的路径
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                int id = cursor.getInt(columnIntId);
                if (id > maxId) {
                    maxId = id;
                }
                if (TextUtils.isEmpty(path)) {
                    cursor.moveToNext();
                    continue;
                }
                File file = new File(path);
                if (!file.exists()) {
                    cursor.moveToNext();
                    continue;
                }
                // Paths beginning with a dot are left out of the result, though their ids still
                // count toward maxId.
                if (path.startsWith(".")) {
                    cursor.moveToNext();
                    continue;
                }
                String parentPath = file.getParentFile().getAbsolutePath();
                if (TextUtils.isEmpty(parentPath)) {
                    parentPath = NO_FOLDER;
                }
                int[] realResolution = getImageDimension(path, cursor, options);

                // Each image is tested against every PhotoKey. With a 720x1280 key, a 1080x1920
                // image is added but a 720x1920 image is not, because both sides must be strictly
                // larger.
                for (Map.Entry<PhotoServiceRemote.PhotoKey, RemoteData> mapEntry : result.entrySet()) {
                    PhotoServiceRemote.PhotoKey key = mapEntry.getKey();
                    RemoteData remoteData = mapEntry.getValue();
                    if (realResolution[0] > key.width && realResolution[1] > key.height) {
                        // The folder's list is created the first time an image from that folder
                        // qualifies for this key.
                        if (!remoteData.containsKey(parentPath)) {
                            remoteData.put(parentPath, new ArrayList<PhotoData>());
                        }
                        ArrayList<PhotoData> arrayList = remoteData.get(parentPath);
                        arrayList.add(new PhotoData(path, realResolution[0], realResolution[1], id)
                        );
                    }
                }
                cursor.moveToNext();
            }
            return maxId;
        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception ends the scan and returns the highest id reached; entries
            // already added to result remain.
            return maxId;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 扫描从lastMaxId到当前最大Id的所有图片
     */
    static int scanIncrease(Context context, int lastMaxId, List<PhotoData> increaseResult) {
        Cursor cursor = null;
        // Starting from lastMaxId means a scan with no new rows returns it unchanged. For example,
        // lastMaxId 500 with new rows 501 and 503 returns 503.
        int maxId = lastMaxId;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String whereClause = MediaStore.Images.Media._ID + " > " + lastMaxId;
            try {
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, whereClause, null, MediaStore.Images.Media.DATE_ADDED + " asc");
            } catch (NoSuchFieldError error) {
                return maxId;
            }
            if (cursor == null || cursor.getCount() == 0) {
                return maxId;
            }
            final int columnIntId = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                //获取图片的路径
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                int id = cursor.getInt(columnIntId);
                if (id > maxId) {
                    maxId = id;
                }
                // Unlike scanAll, this pass neither checks that the file exists nor applies any
                // size limit; every non-empty path not starting with a dot is appended.
                if (TextUtils.isEmpty(path)) {
                    cursor.moveToNext();
                    continue;
                }
                if (path.startsWith(".")) {
                    cursor.moveToNext();
                    continue;
                }
                int[] realResolution = getImageDimension(path, cursor, options);
                increaseResult.add(new PhotoData(path, realResolution[0], realResolution[1], id));
                cursor.moveToNext();
            }
            return maxId;
        } catch (Exception e) {
            e.printStackTrace();
            return maxId;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Returns a new RemoteData and never modifies the input. Only photos strictly larger than
     * width and height are kept, and folders left with none are dropped, so a folder holding only
     * a 640x480 photo disappears for limits 640x400.
     */
    static RemoteData scanLimit(RemoteData data, int width, int height) {
        if (data == null || data.size() == 0) {
            return new RemoteData();
        }
        RemoteData dataLimit = new RemoteData();
        for (Map.Entry<String, ArrayList<PhotoData>> dataEntry : data.entrySet()) {
            String key = dataEntry.getKey();
            ArrayList<PhotoData> value = dataEntry.getValue();

            ArrayList<PhotoData> valueLimit = new ArrayList<>(0);
            for (PhotoData photoData : value) {
                if (photoData.width > width && photoData.height > height) {
                    valueLimit.add(photoData);
                }
            }
            if (valueLimit.size() > 0) {
                dataLimit.put(key, valueLimit);
            }
        }
        return dataLimit;
    }

    /**
     * Returns {width, height}. On API 16 and later it reads the width and height columns of the
     * cursor's current row. Earlier versions decode only the file's bounds into options, which
     * fills outWidth and outHeight without allocating pixels.
     */
    private static int[] getImageDimension(String path, Cursor cursor, BitmapFactory.Options options) {
        int[] ints = new int[2];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ints[0] = cursor.getInt(cursor.getColumnIndex("width"));
            ints[1] = cursor.getInt(cursor.getColumnIndex("height"));
        } else {
            BitmapFactory.decodeFile(path, options);
            ints[0] = options.outWidth;
            ints[1] = options.outHeight;
        }
        return ints;
    }

    /*
	 * 通知系统扫描该文件，使其出现在系统相册中
	 */
    public static void makeSystemScan(File newFile, Context context) {
        // Uses the application context so the scan request is not tied to the caller's lifetime.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{newFile.toString()}, null, null);
    }
}
