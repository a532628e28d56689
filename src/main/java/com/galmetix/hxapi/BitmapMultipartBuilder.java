/*
 * Builds multipart form request bodies: each text field becomes one part and each bitmap is
 * JPEG-compressed into its own file part.
 */
package com.galmetix.hxapi;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galmetix.net.HXMediaType;
import com.galmetix.net.HXRequestBody;
import com.galmetix.net.RequestMultiPartBuilder;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BitmapMultipartBuilder {

    /**
     * Returns null for a null bitmap. Otherwise the part is named "file" and falls back to
     * "image.jpg" when no file name is given.
     */
    public static BitmapMultipart makeBitmapMultipart(String fileName,
            Bitmap bitmap) {
        BitmapMultipart bitmapMultipart = null;
        if (bitmap != null) {
            final String name = "file";
            final String filename = TextUtils.isEmpty(fileName) ? "image.jpg"
                    : fileName;
            bitmapMultipart = new BitmapMultipart(name, filename, bitmap);
        }
        return bitmapMultipart;
    }

    /**
     * Text parts come first, in the map's iteration order, then image parts in list order. Null
     * entries and entries without a bitmap are skipped. quality goes straight to Bitmap.compress,
     * so it follows that method's 0–100 scale.
     */
    public static HXRequestBody makePostImageRequestBody(
            Map<String, String> params, List<BitmapMultipart> multiparts, int quality) {
        RequestMultiPartBuilder mpb = new RequestMultiPartBuilder().type(
                RequestMultiPartBuilder.FORM);
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with a null key are dropped; a null value is passed to
                // HXRequestBody.create as is.
                if (entry.getKey() != null) {
                    String name = entry.getKey();
                    String value = entry.getValue();
                    Map<String, String> headersParamHashMap = new HashMap<String, String>();
                    headersParamHashMap.put("Content-Disposition",
                            "form-data; name=\"" + name + "\"");
                    mpb.addPart(headersParamHashMap, HXRequestBody.create(null, value));
                }
            }
        }
        final int length = multiparts == null ? 0 : multiparts.size();
        // One buffer is reused for every image. toByteArray takes a copy and reset empties the
        // buffer, so each part holds only its own bitmap's bytes rather than every earlier image
        // as well.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (int position = 0; position < length; position++) {
            BitmapMultipart bitmapMultipart = multiparts.get(position);
            if (bitmapMultipart != null && bitmapMultipart.bitmap != null) {
                // These defaults ("image", "image.jpg") apply only to parts whose fields are null;
                // parts from makeBitmapMultipart are always named "file".
                String name = bitmapMultipart.name == null ? "image" : bitmapMultipart.name;
                String file = bitmapMultipart.filename == null ? "image.jpg" : bitmapMultipart.filename;
                Bitmap bitmap = bitmapMultipart.bitmap;
                Map<String, String> headersAttachmentHashMap = new HashMap<String, String>();
                headersAttachmentHashMap.put("Content-Disposition", "form-data; name=\""
                        + name + "\"; filename=\"" + file + "\"");
                HXMediaType mediaType = HXMediaType.parse("image/jpeg");
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
                byte[] b = byteArrayOutputStream.toByteArray();
                mpb.addPart(headersAttachmentHashMap, HXRequestBody.create(mediaType, b));
                byteArrayOutputStream.reset();
            }
        }
        return mpb.build();

    }
}
