/*
 * Wraps an EditedImageData together with a separately settable combined-image path and one
 * intermediate bitmap file kept under PublishConst.IMAGE_MIDDLE_STATE_PATH. The constructor makes
 * sure that directory exists, saveMiddleStateImg writes a new file and drops the previous one, and
 * getMiddleStateImg reads the latest file back.
 */
package com.galmetix.haixiu.publish.data;

import android.graphics.Bitmap;
import com.galmetix.haixiu.publish.PublishConst;

import com.galmetix.haixiu.publish.util.ImageBatFileHelper;

import java.io.File;

/**
 * 图片Data(包括原图和编辑后图)
 */
public class ImageData {

    public EditedImageData mEditedImage;
    private String mEditedImageWithAll; // 压缩原图和编辑后图生成图(同EditedImageData.imagePathEdited)
    private String mMiddleStateImg = "";

    public ImageData(EditedImageData editedImageData) {
        mEditedImage = editedImageData;
        if (mEditedImage != null) {
            // Seeds the combined path from the edited path; later setEditedImageWithAllPath calls
            // change only this copy.
            mEditedImageWithAll = mEditedImage.imagePathEdited;
        }
        File file = new File(PublishConst.IMAGE_MIDDLE_STATE_PATH);
        if (!file.exists()) {
            // mkdir creates only the last directory level, so the parent must already exist.
            file.mkdir();
        }
    }

    public void deleteMiddleStateImg() {
        if (mMiddleStateImg != null) {
            File preFile = new File(mMiddleStateImg);
            if (preFile.exists()) {
                preFile.delete();
            }
        }
    }

    public void saveMiddleStateImg(Bitmap bitmap) {
        // Names each file by the current millisecond time, and removes any file already at that
        // name first.
        String path = PublishConst.IMAGE_MIDDLE_STATE_PATH + System.currentTimeMillis();

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        // Only a successful save replaces the recorded path and its file.
        if (ImageBatFileHelper.saveImageBatFile(path, bitmap)) {
            // The old file is deleted only after the new one is saved, so a failed save keeps the
            // previous state.
            deleteMiddleStateImg();
            mMiddleStateImg = path;
        }
    }

    public Bitmap getMiddleStateImg() {
        Bitmap bitmap = null;
        if (mMiddleStateImg != null) {
            bitmap = ImageBatFileHelper.loadImageBatFile(mMiddleStateImg, null);
        }
        return bitmap;
    }

    public String getEditedImagePath() {
        return mEditedImage != null ? mEditedImage.imagePathEdited : "";
    }

    public String getOrigImagePath() {
        return mEditedImage != null ? mEditedImage.imagePathOriginal : "";
    }

    public String getEditedImageWithAllPath() {
        return mEditedImageWithAll != null ? mEditedImageWithAll : "";
    }

    public void setEditedImageWithAllPath(String path) {
        mEditedImageWithAll = path;
    }

    /**
     * A null argument is ignored and the current data is kept; the combined path is not refreshed
     * here.
     */
    public void update(EditedImageData editedImageData) {
        if (editedImageData != null) {
            mEditedImage = editedImageData;
        }
    }
}
