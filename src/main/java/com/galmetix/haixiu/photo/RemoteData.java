/*
 * Holds photos grouped by folder name as a map from folder to photo list, and carries that map
 * across a Parcel using writeMap and readHashMap. The service mutates it through put, get and
 * entrySet. getFolderList and getFolderContent give callers copies of the folder names or of one
 * folder's list.
 */
package com.galmetix.haixiu.photo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RemoteData implements Parcelable, Cloneable {
    /**
     * Maps each folder name to its photos; getInternal and entrySet expose this same map live.
     */
    private HashMap<String, ArrayList<PhotoData>> mData;

    public static final Parcelable.Creator<RemoteData> CREATOR = new Parcelable.Creator<RemoteData>() {
        @Override
        public RemoteData createFromParcel(Parcel source) {
            return new RemoteData(source);
        }

        @Override
        public RemoteData[] newArray(int size) {
            return new RemoteData[size];
        }
    };

    public RemoteData() {
        mData = new HashMap<String, ArrayList<PhotoData>>();
    }

    /**
     * Reads the map back with PhotoData's class loader so its entries can be rebuilt; a null
     * result becomes an empty map, so mData is set after unparceling.
     */
    @SuppressWarnings("unchecked")
    private RemoteData(Parcel in) {
        mData = in.readHashMap(PhotoData.class.getClassLoader());
        if (mData == null) {
            mData = new HashMap<String, ArrayList<PhotoData>>();
        }
    }

    private RemoteData(HashMap<String, ArrayList<PhotoData>> map) {
        this.mData = map;
    }

    /**
     * Returns the live map, not a copy, so changes made through it show up here and the reverse.
     */
    public HashMap getInternal() {
        return mData;
    }

    public void putAll(Map<String, ArrayList<PhotoData>> map) {
        mData.putAll(map);
    }

    /**
     * Copies the map and each list, but the original and the clone share the PhotoData objects
     * themselves.
     */
    @Override
    protected RemoteData clone() {
        HashMap<String, ArrayList<PhotoData>> map = new HashMap<String, ArrayList<PhotoData>>(
                mData.size());
        Iterator<Map.Entry<String, ArrayList<PhotoData>>> it = mData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<PhotoData>> next = it.next();
            ArrayList<PhotoData> list = new ArrayList<PhotoData>(next.getValue());
            map.put(next.getKey(), list);
        }
        return new RemoteData(map);
    }

    /**
     * Returns the list previously stored for the folder, or null if there was none.
     */
    public ArrayList<PhotoData> put(String bucket, ArrayList<PhotoData> list) {
        return mData.put(bucket, list);
    }

    public ArrayList<PhotoData> remove(String bucket) {
        return mData.remove(bucket);
    }

    public boolean containsKey(String bucket) {
        return mData.containsKey(bucket);
    }

    public int size() {
        return mData.size();
    }

    public ArrayList<PhotoData> get(String bucket) {
        return mData.get(bucket);
    }

    public Set<Map.Entry<String, ArrayList<PhotoData>>> entrySet() {
        return mData.entrySet();
    }


    /**
     * Folder names come in HashMap iteration order, which is not sorted.
     */
    public ArrayList<String> getFolderList() {
        final ArrayList<String> list = new ArrayList<>(mData.size());

        Iterator<Map.Entry<String, ArrayList<PhotoData>>> it = mData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<PhotoData>> next = it.next();
            list.add(next.getKey());
        }
        return list;
    }

    /**
     * Returns a copy of the folder's list, or null when the folder is absent or mapped to null;
     * changing the copy leaves mData alone.
     */
    public ArrayList<PhotoData> getFolderContent(String folder) {
        ArrayList<PhotoData> list = null;
        if (mData.containsKey(folder)) {
            ArrayList<PhotoData> value = mData.get(folder);
            if (value != null) {
                list = new ArrayList<PhotoData>(value.size());
                list.addAll(value);
            }
        }
        return list;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the map, matching the single readHashMap in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(mData);
    }

}
