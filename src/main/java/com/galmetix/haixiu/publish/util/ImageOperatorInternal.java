package com.galmetix.haixiu.publish.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers for decoding, orienting, sizing and saving bitmaps. Failures return null or zeros
 * rather than throwing.
 */
public class ImageOperatorInternal {

	/**
	 * Get Bitmap from disk (sync)
	 */
	public static Bitmap getDiskBitmapSync(String strBitmapPath) {
		Bitmap originalBitmap = null;

		File file = new File(strBitmapPath);

		if (file.exists()) {
			try {
				// Returns null if the file is missing, cannot be decoded, or the decode runs out
				// of memory.
				originalBitmap = BitmapFactory.decodeFile(strBitmapPath);
			} catch (OutOfMemoryError e) {
			}
		}

		return originalBitmap;
	}

	/**
	 * Get Bitmap from disk (sync). the output dimension is specified by width
	 * and height
	 */
	public static Bitmap getDiskBitmapSync(String strBitmapPath, int nWidth,
			int nHeight) {
		Bitmap originalBitmap = null;

		File file = new File(strBitmapPath);
		if (file.exists()) {
			BitmapFactory.Options options = null;

			int[] nOriginalDimension = new int[2];
			// These dimensions are already swapped for 90-degree EXIF orientations, so the sample
			// size is chosen against the image as it will be displayed.
			getImageDimension(strBitmapPath, nOriginalDimension);
			// Zero means a missing file. A failed header decode leaves outWidth/outHeight at -1.
			// Either way there is nothing to scale.
			if ((nOriginalDimension[0] < 1) || (nOriginalDimension[1] < 1)) {
				return null;
			}
			int sampleSize = calculateInSampleSize(nOriginalDimension[0],
					nOriginalDimension[1], nWidth, nHeight);

			try {
				options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				options.inJustDecodeBounds = false;

				originalBitmap = BitmapFactory.decodeFile(strBitmapPath,
						options);
			} catch (Exception e) {

			} catch (OutOfMemoryError e) {
			}
		}

		if ((originalBitmap == null) || (originalBitmap.getWidth() <= 0)
				|| (originalBitmap.getHeight() <= 0)) {
			return null;
		}

		// adjust orientation
		Bitmap retBitmap = null;
		// The matrix applies the EXIF rotation or flip, then stretches to exactly nWidth x
		// nHeight. The aspect ratio is not kept; inSampleSize only lowers the decode cost.
		Matrix matrixThumbnail = getTransformMatrix(originalBitmap.getWidth(),
				originalBitmap.getHeight(), getExifOrientation(strBitmapPath),
				nWidth, nHeight);
		try {
			retBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
					originalBitmap.getWidth(), originalBitmap.getHeight(),
					matrixThumbnail, true);
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		// Null if createBitmap failed.
		return retBitmap;
	}

	/***
	 * getImageDimension.
	 * 
	 * @param strFilePath
	 *            : File Path.
	 * @param nDimension
	 *            : Image Dimension. nDimension[0]: image width nDimension[1]:
	 *            image height.
	 */
	public static void getImageDimension(String strFilePath, int[] nDimension) {
		if ((strFilePath == null) || (nDimension == null)) {
			if (nDimension != null) {
				nDimension[0] = 0;
				nDimension[1] = 0;
			}

			return;
		}

		File file = new File(strFilePath);
		if (!file.exists()) {
			nDimension[0] = 0;
			nDimension[1] = 0;

			return;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the header, so no pixel memory is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strFilePath, options);
		int orientation = getExifOrientation(strFilePath);
		// For 90/270-degree turns and transpose/transverse, the displayed width is the stored
		// height.
		if (isRotatedOrientation(orientation)) {
			nDimension[0] = options.outHeight;
			nDimension[1] = options.outWidth;
		} else {
			nDimension[0] = options.outWidth;
			nDimension[1] = options.outHeight;
		}
	}

	/**
	 * Calculates the largest sampleSize value that is a power of two and keeps
	 * both height and width larger than the requested height and width.
	 * 
	 * @param origWidth
	 * @param origHeight
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	static public int calculateInSampleSize(int origWidth, int origHeight,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		int width = origWidth;
		int height = origHeight;
		int sampleSize = 1;

		// Example: a 4000x3000 image requested at 500x500 has halves of 2000x1500. That gives 1 ->
		// 2 -> 4, stopping when 1500/4 = 375 is not above 500. The decode is then 1000x750, with
		// both sides still at least the request.
		if (width > reqWidth || height > reqHeight) {
			try {
				final int halfHeight = height / 2;
				final int halfWidth = width / 2;

				// Calculate the largest sampleSize value that is a power of 2
				// and keeps both
				// height and width larger than the requested height and width.
				while ((halfHeight / sampleSize) > reqHeight
						&& (halfWidth / sampleSize) > reqWidth) {
					sampleSize *= 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return sampleSize;
	}

	public static String save(String fileName, Bitmap bitmap, String storePath,
			Bitmap.CompressFormat format) {

		if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(storePath)
				|| bitmap == null) {
			return null;
		}

		// storePath is concatenated as-is, so it must end with a path separator.
		File file = new File(storePath + fileName);
		file.getParentFile().mkdirs();

		FileOutputStream fos = null;
		boolean success = false;

		try {
			fos = new FileOutputStream(file);
			// Quality 100. PNG ignores the quality value. A failed compress deletes the partial
			// file.
			success = bitmap.compress(format, 100, fos);

			if (!success) {
				file.delete();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The path is returned only after a successful compress. It is null on any failure,
		// including when the file cannot be opened.
		return success ? file.getAbsolutePath() : null;
	}

	/**
	 * Requests a media scan of a saved file
	 * 
	 * @param newFile
	 * @param mContext
	 */
	public static void makeSystemScan(final File newFile, Context context) {
		// The application context is used so the scan holds no reference to a shorter-lived
		// context.
		MediaScannerConnection.scanFile(context.getApplicationContext(),
				new String[] { newFile.toString() }, null, null);
	}

	/**
	 * Get EXIF Orientation of a input picture. eg: ExifInterface.
	 * ORIENTATION_ROTATE_90, etc.
	 * 
	 * @param strPath
	 * @return, ExifInterface.ORIENTATION_UNDEFINED if the path is empty,
	 *          ExifInterface.ORIENTATION_NORMAL if no orientation is set.
	 */
	public static int getExifOrientation(String strPath) {
		// NORMAL is returned both when the tag is absent and when the file cannot be read as EXIF.
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		if (TextUtils.isEmpty(strPath)) {
			return ExifInterface.ORIENTATION_UNDEFINED;
		}

		try {
			ExifInterface exifInterface = new ExifInterface(strPath);
			orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return orientation;
	}

	/**
	 * Check whether a Bitmap need to be rotated, according to its orientation.
	 * 
	 * @param orientation
	 * @return
	 */
	private static boolean isRotatedOrientation(int orientation) {
		boolean rotated = false;

		// swap the dimension just like its rotated
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
		case ExifInterface.ORIENTATION_ROTATE_270:
		// Transpose and transverse include a quarter turn, so they swap sides like ROTATE_90/270.
		case ExifInterface.ORIENTATION_TRANSPOSE:
		case ExifInterface.ORIENTATION_TRANSVERSE:
			rotated = true;
			break;
		default:
			rotated = false;
		}

		return rotated;
	}

	/**
	 * based on orientation and the input dimension, return the matrix for
	 * Bitmap transform.
	 * 
	 * @param nSrcW
	 * @param nSrcH
	 * @param exifOrientation
	 * @param nDesW
	 * @param nDesH
	 * @return
	 */
	private static Matrix getTransformMatrix(int nSrcW, int nSrcH,
			int exifOrientation, int nDesW, int nDesH) {
		Matrix matrix = new Matrix();
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(-90);
			break;
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			matrix.setScale(1, -1);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			// Transpose is a 90-degree rotation followed by a horizontal mirror. Transverse is the
			// same after a -90 rotation.
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		}

		// After a quarter turn the source's sides swap. The scale must use the swapped sides to
		// land exactly on nDesW x nDesH. Example: 1000x750 with ROTATE_90 to 300x400 gives w=750,
		// h=1000, so sx = sy = 0.4.
		int w = nSrcW;
		int h = nSrcH;
		if (isRotatedOrientation(exifOrientation)) {
			w = h;
			h = nSrcW;
		}

		float sx = (float) nDesW / (float) (w);
		float sy = (float) nDesH / (float) (h);
		matrix.postScale(sx, sy);

		return matrix;
	}

}
