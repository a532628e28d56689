package com.galmetix.hxapi;

import android.graphics.Bitmap;

/**
 * Wrap {@link Bitmap} as one part of multi-part request.
 */
public final class BitmapMultipart {
    /**
     * name becomes the form field and filename the file name in the part's Content-Disposition
     * header.
     */
    public final String name;
    public final String filename;
    public final Bitmap bitmap;

    public BitmapMultipart(String name, String filename, Bitmap bitmap) {
        this.name = name;
        this.filename = filename;
        this.bitmap = bitmap;
    }
}
