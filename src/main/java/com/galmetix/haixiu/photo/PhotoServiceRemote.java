/*
 * Keeps an in-memory index of device images grouped by folder and hands it to bound callers: one
 * full set, plus sets derived from it by ImageScanHelper.scanLimit for each requested width and
 * height. onCreate starts a background scan that fills the full set under key (0,0) and a (50,50)
 * set, then registers a MediaStore observer. Each burst of media changes collapses into one
 * OnChangeRunnable. That runnable adds rows beyond mDBLastRowID, prunes files that no longer exist
 * and rebuilds every sized set from the full set. fetchAll, the scan thread and the runnable all
 * touch mMap only while holding its monitor.
 */
package com.galmetix.haixiu.photo;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PhotoServiceRemote extends Service {
    private static final String TAG = "PhotoService";
    /**
     * Returned unchanged from every onBind, so every bound caller reaches the same service state.
     */
    private PhotoBinder mBinder = new PhotoBinder();
    /**
     * The rescan currently posted; onChange cancels it before posting a replacement, so only the
     * latest one runs.
     */
    private OnChangeRunnable mOnChangeRunnable;
    private PhotoContentObserver mContentObserver;

    /**
     * Keyed by size: the full set sits under mAllKey and one derived set sits under each size
     * asked for. Its monitor guards both the map and the RemoteData values inside it.
     */
    private volatile HashMap<PhotoKey, RemoteData> mMap;
    /**
     * Row position the last scan reached; it is passed to scanIncrease, and the result replaces
     * it.
     */
    private volatile int mDBLastRowID;
    /**
     * Key of the full set, assigned by the scan thread; mMap.get calls rely on this exact
     * instance.
     */
    private PhotoKey mAllKey;

    @Override
    public void onCreate() {
        super.onCreate();
        mMap = new HashMap<PhotoKey, RemoteData>(2);
        initScan();
        // The handler uses the looper running onCreate, which is the main thread for a service, so
        // change callbacks and the debounced rescan run there.
        mContentObserver = new PhotoContentObserver(new Handler(Looper.myLooper()));
        // notifyForDescendants is true, so changes under individual image URIs also reach
        // onChange.
        getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true, mContentObserver);
    }

    private void initScan() {
        // The scan runs off the main thread. While it holds the mMap lock, any fetchAll or rescan
        // that reaches the lock waits until the full set and the 50x50 set are filled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mMap) {
                    mAllKey = new PhotoKey(0, 0);
                    RemoteData allData = new RemoteData();
                    mMap.put(mAllKey, allData);

                    // preload the 50x50 limited set
                    PhotoKey key = new PhotoKey(50, 50);
                    RemoteData remoteData = new RemoteData();
                    mMap.put(key, remoteData);

                    // scanAll receives mMap with both empty sets already in place, and returns the
                    // row position that later rescans continue from.
                    mDBLastRowID = ImageScanHelper.scanAll(PhotoServiceRemote.this, mMap);
                }
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the resolver from calling the observer after the service is gone.
        getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class PhotoBinder extends Binder {

        /**
         * Returns the folder map for the requested size, building and caching it from the full set
         * on first request. The parameters come height first, while PhotoKey takes width first.
         * The result is the stored set's own map, not a copy.
         */
        public Map fetchAll(int height, int width) throws RemoteException {
            synchronized (mMap) {
                RemoteData remoteData = null;
                PhotoKey key = new PhotoKey(width, height);
                try {
                    // A linear equals-based scan is used rather than mMap.get. PhotoKey overrides
                    // equals but not hashCode, so a hashed lookup with a fresh key would not find
                    // an equal stored one.
                    Iterator<Map.Entry<PhotoKey, RemoteData>> iterator = mMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<PhotoKey, RemoteData> next = iterator.next();
                        if (next != null && key.equals(next.getKey())) {
                            remoteData = next.getValue();
                            break;
                        }
                    }

                    // On a miss the set is built and cached. For example, fetchAll(100, 80) stores
                    // a new entry under PhotoKey(80, 100), and later rescans rebuild that entry
                    // too.
                    if (remoteData == null) {
                        RemoteData all = mMap.get(mAllKey);
                        remoteData = ImageScanHelper.scanLimit(all, width, height);
                        mMap.put(key, remoteData);
                    }

                } catch (Exception e) {
                    printException(e, "20150810", "remoteException");
                } finally {
                    // Because the return is in finally, it runs on every path, including after the
                    // exception above is logged; with nothing found, the caller gets an empty map.
                    return remoteData == null ? new HashMap(0) : remoteData.getInternal();
                }
            }
        }
    }

    /**
     * Turns media change notifications into a single delayed rescan on the handler's thread.
     */
    private class PhotoContentObserver extends ContentObserver {
        /**
         * The handler used to cancel and post the rescan runnable.
         */
        private WeakReference<Handler> mHandler;

        public PhotoContentObserver(Handler handler) {
            super(handler);
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Cancel the pending rescan and post a fresh one 100 ms out, so a burst collapses into
            // one run. Changes at 0, 50 and 120 ms give a single rescan at about 220 ms.
            if (mOnChangeRunnable != null) {
                mHandler.get().removeCallbacks(mOnChangeRunnable);
            }
            synchronized (mMap) {
                mOnChangeRunnable = new OnChangeRunnable();
                mHandler.get().postDelayed(mOnChangeRunnable, 100);
            }
        }

        /**
         * The base implementation forwards to onChange(boolean), so notifications that carry a URI
         * are debounced the same way.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
        }
    }

    /**
     * Brings every cached set up to date with MediaStore after a change.
     */
    private class OnChangeRunnable implements Runnable {

        @Override
        public void run() {
            // The scan threads and fetchAll read and change the same maps under this lock.
            synchronized (mMap) {
                // Collects the photos that scanIncrease reports beyond mDBLastRowID.
                ArrayList<PhotoData> list = new ArrayList<PhotoData>();
                mDBLastRowID = ImageScanHelper.scanIncrease(PhotoServiceRemote.this, mDBLastRowID,
                        list);
                for (PhotoData photoData : list) {
                    File file = new File(photoData.path);
                    // The folder key is the parent directory path; a path with no parent goes
                    // under NO_FOLDER.
                    String parent = file.getParent();
                    if (TextUtils.isEmpty(parent)) {
                        parent = ImageScanHelper.NO_FOLDER;

                    }

                    // Each new photo goes at the front of its folder list in every cached set, and
                    // the list is created if the folder is new. Sized sets receive it here too,
                    // even though they are rebuilt below.
                    Iterator<Map.Entry<PhotoKey, RemoteData>> iterator =
                            mMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<PhotoKey, RemoteData> next = iterator.next();
                        RemoteData value = next.getValue();
                        if (value != null) {
                            ArrayList<PhotoData> folderList;
                            if (!value.containsKey(parent)) {
                                folderList = new ArrayList<PhotoData>(1);
                                value.put(parent, folderList);
                            } else {
                                folderList = value.get(parent);
                            }
                            folderList.add(0, photoData);
                        }
                    }
                }

                // 再检查一下删除的
                if (mMap.size() == 0 || mMap.get(mAllKey).size() == 0) {
                    return;
                }
                // Pruning walks only the full set; sized sets pick up removals when they are
                // rebuilt from it.
                Iterator<Map.Entry<String, ArrayList<PhotoData>>> it = mMap.get(mAllKey).entrySet()
                        .iterator();
                HashMap<String, ArrayList<PhotoData>> deleteMap = new HashMap<String, ArrayList<PhotoData>>();
                while (it.hasNext()) {
                    Map.Entry<String, ArrayList<PhotoData>> next = it.next();
                    String key = next.getKey();
                    ArrayList<PhotoData> value = next.getValue();
                    int size = value.size();
                    // The index loop stays on the same position after a remove. For [a, b, c] with
                    // b gone, b is removed at i = 1, i drops to 0, and the next pass checks c at
                    // index 1 with size now 2.
                    for (int i = 0; i < size; ++i) {
                        PhotoData photoData = value.get(i);
                        File file = new File(photoData.path);
                        // Photos added in this run are kept even if their file cannot be found.
                        if (!file.exists() && !list.contains(photoData)) {
                            android.util.Log.e(TAG, "delete==>" + photoData);
                            if (!deleteMap.containsKey(key) || deleteMap.get(key) == null) {
                                deleteMap.put(key, new ArrayList<PhotoData>(1));
                            }
                            deleteMap.get(key).add(photoData);
                            value.remove(i);
                            --i;
                            --size;
                        }
                    }
                    if (value.size() == 0) {
                        // Emptied folders are dropped through the iterator, which allows removal
                        // during iteration without ConcurrentModificationException.
                        it.remove();
                    }
                }

                // Each sized set is rebuilt from the pruned full set. put reuses the entry's own
                // key instance, so it replaces a value instead of adding a mapping, and the
                // iterator stays valid.
                if (mMap.size() > 1) {
                    Iterator<Map.Entry<PhotoKey, RemoteData>> iterator = mMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<PhotoKey, RemoteData> next = iterator.next();
                        if (next.getKey().equals(mAllKey)) {
                            continue;
                        }
                        PhotoKey key = next.getKey();
                        RemoteData data = ImageScanHelper.scanLimit(mMap.get(mAllKey), key.width,
                                key.height);
                        mMap.put(key, data);
                    }
                }
            }
        }
    }

    /**
     * Logs one error entry holding eventId and key followed by the full stack trace. The flush is
     * needed before reading baos, because otherwise buffered text would be missing.
     */
    public static void printException(Exception e, String eventId, String key) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter printWriter = new PrintWriter(baos);
        e.printStackTrace(printWriter);
        printWriter.flush();
        android.util.Log.e(TAG, eventId + " " + key + "\n" + baos.toString());
    }

    /**
     * Size key for mMap, where (0,0) marks the full set; two keys are equal when their width and
     * height match.
     */
    static class PhotoKey {
        public int width;
        public int height;

        public PhotoKey(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof PhotoKey) {
                PhotoKey photoKey = (PhotoKey) o;
                return width == photoKey.width && height == photoKey.height;
            }
            return false;
        }

        @Override
        public String toString() {
            // Keeps the default identity text and appends the size.
            return super.toString() + " (width=" + width + ", height=" + height + ")";
        }
    }

}
