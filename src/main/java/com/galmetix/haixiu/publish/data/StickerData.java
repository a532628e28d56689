/*
 * Describes one sticker by its id, name, image and thumbnail strings, new flag and width and
 * height. It is copied field by field in clone and written to a Parcel in a fixed order that the
 * Parcel constructor reads back.
 */
package com.galmetix.haixiu.publish.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 贴纸信息
 */
public class StickerData implements Parcelable, Serializable, Cloneable {
    public int stickerId = -1;
    public String name = "";
    public String img = "";
    public String thumb = "";
    public boolean isNew = false;
    public int w;
    public int h;

    public StickerData() {

    }

    @Override
    public StickerData clone() {
        // All seven fields are copied; a field added later must be added here too, or clones will
        // hold its default.
        StickerData stickerData = new StickerData();
        stickerData.img = this.img;
        stickerData.h = this.h;
        stickerData.w = this.w;
        stickerData.isNew = this.isNew;
        stickerData.name = this.name;
        stickerData.stickerId = this.stickerId;
        stickerData.thumb = this.thumb;
        return stickerData;
    }

    protected StickerData(Parcel in) {
        this.stickerId = in.readInt();
        this.name = in.readString();
        this.img = in.readString();
        this.thumb = in.readString();
        this.w = in.readInt();
        this.h = in.readInt();
        // A Parcel stores no boolean here, so isNew travels as an int: 1 for true, 0 for false,
        // and any value but 1 reads as false.
        this.isNew = in.readInt()==1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: id, name, img, thumb, w, h, isNew.
        dest.writeInt(this.stickerId);
        dest.writeString(this.name);
        dest.writeString(this.img);
        dest.writeString(this.thumb);
        dest.writeInt(this.w);
        dest.writeInt(this.h);
        dest.writeInt(this.isNew?1:0);
    }

    public static final Parcelable.Creator<StickerData> CREATOR = new Parcelable.Creator<StickerData>() {
        @Override
        public StickerData createFromParcel(Parcel source) {
            return new StickerData(source);
        }

        @Override
        public StickerData[] newArray(int size) {
            return new StickerData[size];
        }
    };
}
