/*
 * Reads image file sizes and EXIF orientation, decodes files into bitmaps, and resizes bitmaps.
 * The sized decode chains getImageDimension, calculateInSampleSize, a subsampled decode and
 * getTransformMatrix. This returns an upright bitmap of the requested size. resizeBitmap either
 * center-crops to an exact size or fits the longest side to a limit, and getScaleLength applies
 * the same fitting math to a width and height pair.
 */
package com.galmetix.haixiu.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.File;

public class ImageUtils {
    /**
     * Writes the upright width into iaDimension[0] and the upright height into iaDimension[1], so
     * the array needs at least two elements. A null path or a missing file gives 0 and 0.
     */
    public static void getImageDimension(String sPath, int[] iaDimension) {
        if (sPath == null || iaDimension == null) {
            if (iaDimension != null) {
                iaDimension[0] = iaDimension[1] = 0;
            }
            return;
        }

        File file = new File(sPath);
        if (!file.exists()) {
            iaDimension[0] = iaDimension[1] = 0;
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read and no pixels are allocated; if decoding fails, outWidth and
        // outHeight become -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sPath, options);
        // For quarter-turn orientations the stored width and height are swapped, so callers see
        // the size as displayed.
        if (isRotatedOrientation(ImageUtils.getExifOrientation(sPath))) {
            iaDimension[0] = options.outHeight;
            iaDimension[1] = options.outWidth;
        } else {
            iaDimension[0] = options.outWidth;
            iaDimension[1] = options.outHeight;
        }
    }

    /**
     * True for the four orientations whose correction includes a 90-degree turn, which swaps width
     * and height.
     */
    private static boolean isRotatedOrientation(int nExifOrientation) {
        switch (nExifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the EXIF orientation tag, or ORIENTATION_NORMAL when the tag is absent or reading
     * throws. An empty name returns 0, for which getTransformMatrix applies no rotation or flip.
     */
    public static int getExifOrientation(String sFileName) {
        int nOrientation = ExifInterface.ORIENTATION_NORMAL;
        if (TextUtils.isEmpty(sFileName)) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(sFileName);
            nOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nOrientation;
    }



    /**
     * Decodes at full size; returns null for a missing file, when decodeFile cannot decode it, or
     * on OutOfMemoryError.
     */
    public static Bitmap getDiskBitmapSync(String sFileName) {
        Bitmap b = null;
        File file = new File(sFileName);
        if (!file.exists()) {
            return b;
        }
        try {
            b = BitmapFactory.decodeFile(sFileName);
        } catch (OutOfMemoryError e) {
            b = null;
        }
        return b;
    }


    /**
     * Returns a bitmap scaled to nWidth by nHeight after EXIF correction, without keeping aspect.
     * Example: a 4000x3000 normal image asked for at 1000x750 gets inSampleSize 2, decodes at
     * 2000x1500, and is scaled by 0.5 to 1000x750.
     */
    public static Bitmap getDiskBitmapSync(String sFileName, int nWidth, int nHeight) {
        Bitmap b = null;
        File file = new File(sFileName);

        if (!file.exists()) {
            return b;
        }
        int[] dimension = new int[2];
        ImageUtils.getImageDimension(sFileName, dimension);

        // Values below 1 mean the header could not be read (-1) or the file was rejected, so
        // nothing is decoded.
        if (dimension[0] < 1 || dimension[1] < 1)
        {
            b = null;
            return b;
        }
        // The dimensions and the request are both in upright orientation, so the comparison is
        // consistent for rotated images.
        final int inSampleSize = calculateInSampleSize(dimension[0], dimension[1], nWidth, nHeight);

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            b = BitmapFactory.decodeFile(sFileName, options);

        } catch (Exception e) {

        } catch (OutOfMemoryError e) {

        }

        // A failed or empty decode leaves b null or zero-sized, and the method returns null.
        if (b != null && b.getWidth() > 0 && b.getHeight() > 0) {

            // The matrix is built from the subsampled size, so its scale covers only the factor
            // still left after inSampleSize.
            Matrix m = getTransformMatrix(b.getWidth(), b.getHeight(),
                    ImageUtils.getExifOrientation(sFileName), nWidth, nHeight);

            try {
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);

            } catch (Exception e) {
                b = null;

            } catch (OutOfMemoryError e) {
                b = null;

            }
        } else {
            b = null;
        }


        return b;
    }

    /**
     * Calculate an inSampleSize for use in a
     * {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from
     * {@link BitmapFactory}. The returned inSampleSize is
     * a power of 2.
     *
     * @param origWidth  Raw width of the image
     * @param origHeight Raw height of the image
     * @param reqWidth   Requested width of the resulting bitmap
     * @param reqHeight  Requested height of the resulting bitmap
     * @return The value to be used for inSampleSize
     */
    public static int calculateInSampleSize(int origWidth, int origHeight,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        int nWidth = origWidth;
        int nHeight = origHeight;
        // Example: 4000x3000 requested at 500x500 gives halves of 2000 and 1500. Both exceed 500
        // at 1 and 2, and at 4 the halves become 500 and 375, so 4 is returned and the image
        // decodes at 1000x750.
        int inSampleSize = 1;

        // An image already within both requested sides keeps inSampleSize 1, so it is never
        // upsampled here.
        if (nWidth > reqWidth || nHeight > reqHeight) {
            try {
                final int halfHeight = nHeight / 2;
                final int halfWidth = nWidth / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) > reqHeight
                        && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }

            } catch (Exception e) {
         e.printStackTrace();
            }
        }

        return inSampleSize;
    }


    /**
     * The orientation correction is set first and the scale is post-concatenated, so the scale
     * acts on the corrected axes. Example: 2000x1500 with ROTATE_90 and target 750x1000 becomes
     * 1500 wide, giving factors 750/1500 and 1000/2000, both 0.5.
     */
    private static Matrix getTransformMatrix(int nSrcW, int nSrcH, int nExifOrientation,
                                             int nDesW, int nDesH) {
        Matrix m = new Matrix();
        switch (nExifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.setRotate(90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.setRotate(-90);
                m.postScale(-1, 1);
                break;
        }
        if (isRotatedOrientation(nExifOrientation)) {// 图片在进行90度旋转时,width,height要对调
            int temp = nSrcW;
            nSrcW = nSrcH;
            nSrcH = temp;
        }
        // The source sides are swapped above for rotations, so each factor divides by the side
        // that ends up along that axis.
        m.postScale((float) nDesW / (float) nSrcW, (float) nDesH / (float) nSrcH);

        return m;
    }

    /**
     * Center-crops the original to the target aspect and draws it into a new ARGB_8888 bitmap. The
     * original is recycled, so callers must not use it afterwards. Example: 1000x500 to 200x200
     * gives n = 100, so the else branch computes sx = 250, and the source rectangle 250..750 by
     * 0..500 is a 500-pixel square.
     */
    public static Bitmap resizeBitmap(Bitmap original, int nResultWidth, int nResultHeight) {
        if (original == null) {
            return null;
        }
        int nOrigW = original.getWidth();
        int nOrigH = original.getHeight();
        if (nOrigW <= 0 || nOrigH <= 0) {
            return null;
        }

        float sx = 0;
        float sy = 0;
        float ex = nOrigW;
        float ey = nOrigH;
        // n is the height the original would have at the target width in integer math. If it
        // exceeds the target height, the image is too tall and the top and bottom are trimmed
        // equally; otherwise the sides are trimmed.
        float n = nOrigH * nResultWidth / nOrigW;
        if (n > nResultHeight) {
            sy = (n - nResultHeight) * nOrigW / nResultWidth / 2;
            ey = nOrigH - sy;
        } else {
            sx = (nOrigW * nResultHeight / nOrigH - nResultWidth) / 2 * nOrigH / nResultHeight;
            ex = nOrigW - sx;
        }
        Bitmap formatted = Bitmap.createBitmap(nResultWidth, nResultHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(formatted);
        canvas.drawBitmap(original, new Rect((int) sx, (int) sy, (int) ex, (int) ey), new Rect(0, 0,
                nResultWidth, nResultHeight), null);
        original.recycle();

        return formatted;
    }

    /**
     * Fits the longer side to nMaxLength while keeping aspect. Example: 3000x1000 with limit 600
     * gives 600x200. A bitmap already within the limit is returned as the same object, and a
     * scaled input is not recycled.
     */
    public static Bitmap resizeBitmap(Bitmap original, int nMaxLength) {
        if (original == null) {
            return null;
        }
        int width = original.getWidth();
        int height = original.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (width > nMaxLength || height > nMaxLength) {
            float widthFactor = (float) width / (float) nMaxLength;
            float heightFactor = (float) height / (float) nMaxLength;
            int newWidth;
            int newHeight;
            if (widthFactor > heightFactor) {
                newWidth = nMaxLength;
                // Math.max keeps a very thin image from getting a zero side.
                newHeight = Math.max(1, nMaxLength * height / width);
            } else {
                newHeight = nMaxLength;
                newWidth = Math.max(1, nMaxLength * width / height);
            }
            original = Bitmap.createScaledBitmap(original, newWidth, newHeight, false);
        }
        return original;
    }

    /**
     * Same fitting as resizeBitmap on a width and height pair. A new array is returned only when
     * scaling happens; otherwise the passed array itself comes back.
     */
    public static int[] getScaleLength(int[] ia, int nMaxLength) {
        if (ia[0] > nMaxLength || ia[1] > nMaxLength) {
            float widthFactor = (float) ia[0] / (float) nMaxLength;
            float heightFactor = (float) ia[1] / (float) nMaxLength;
            int newWidth;
            int newHeight;
            if (widthFactor > heightFactor) {
                newWidth = nMaxLength;
                newHeight = ia[1] * nMaxLength / ia[0];
            } else {
                newHeight = nMaxLength;
                newWidth = ia[0] * nMaxLength / ia[1];
            }
            ia = new int[]{newWidth, newHeight};
        }
        return ia;
    }
}
