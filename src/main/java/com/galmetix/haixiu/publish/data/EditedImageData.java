/*
 * Holds one edited picture's edited, upload and original file paths, its filter id and adjustment
 * value, and its stickers, so it can travel in a Parcel or through Java serialization.
 * writeToParcel and the private Parcel constructor must keep the same field order, and clone gives
 * a copy whose sticker list can change independently.
 */
package com.galmetix.haixiu.publish.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 已编辑图片Data
 */
public class EditedImageData implements Parcelable, Serializable, Cloneable {

    public String imagePathEdited = ""; // 经过贴纸编辑后生成图
    public String imagePathUpload = ""; // 压缩上传图
    public String imagePathOriginal = ""; // 原始图
    public int filterID = -1; // 滤镜ID
    public int adjust = 70; // 调整滤镜参数
    private List<StickerData> stickerList;

    public EditedImageData() {

    }

    public List<StickerData> getStickerList() {
        return stickerList;
    }

    public void setStickerList(List<StickerData> stickerList) {
        this.stickerList = stickerList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.imagePathEdited);
        dest.writeString(this.imagePathUpload);
        dest.writeString(this.imagePathOriginal);
        dest.writeInt(this.filterID);
        dest.writeInt(this.adjust);
        dest.writeList(this.stickerList);
    }

    @Override
    public EditedImageData clone() {
        EditedImageData imageData = new EditedImageData();
        copyValue(imageData);
        return imageData;
    }

    private void copyValue(EditedImageData imageData) {
        imageData.imagePathEdited = this.imagePathEdited;
        imageData.imagePathOriginal = this.imagePathOriginal;
        imageData.imagePathUpload = this.imagePathUpload;
        imageData.filterID = this.filterID;
        // The clone gets a new list, so adding or removing stickers there leaves this list alone,
        // but both lists hold the same StickerData objects.
        imageData.stickerList = this.stickerList != null ? new ArrayList<>(this.stickerList) : null;
        imageData.adjust = this.adjust;
    }

    private EditedImageData(Parcel in) {
        this.imagePathEdited = in.readString();
        this.imagePathUpload = in.readString();
        this.imagePathOriginal = in.readString();
        this.filterID = in.readInt();
        this.adjust = in.readInt();
        // The list is created first because readList fills an existing list, and StickerData's
        // class loader lets the parcel rebuild its elements.
        stickerList = new ArrayList<>();
        in.readList(this.stickerList,StickerData.class.getClassLoader());
    }

    public static final Creator<EditedImageData> CREATOR = new Creator<EditedImageData>() {
        @Override
        public EditedImageData createFromParcel(Parcel source) {
            return new EditedImageData(source);
        }

        @Override
        public EditedImageData[] newArray(int size) {
            return new EditedImageData[size];
        }
    };
}
