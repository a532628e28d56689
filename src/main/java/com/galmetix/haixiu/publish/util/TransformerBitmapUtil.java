/*
 * Sizes bitmaps for a drawing stage. calculateStageBoundary fits an image's aspect ratio into the
 * screen area left after the status bar and a 110dp band. resize4Stage scales a bitmap to exactly
 * such a boundary, while resizeByDensity redraws a bitmap at half its pixel size, read as dp and
 * converted through the display metrics.
 */
package com.galmetix.haixiu.publish.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.galmetix.haixiu.utils.ScreenUtils;

public class TransformerBitmapUtil {

	public static Bitmap resizeByDensity(Bitmap original, DisplayMetrics dm) {
		// Example: a 200x100 bitmap at density 3.0 becomes 100x50 dp and so 300x150 pixels;
		// integer halving drops an odd pixel before the conversion.
		int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				original.getWidth() / 2, dm);
		int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				original.getHeight() / 2, dm);

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		Canvas canvas = new Canvas(bitmap);

		// New size over old size maps the whole source onto the new canvas, and bitmap filtering
		// smooths the resampling.
		Matrix matrix = new Matrix();
		matrix.setScale((float) bitmap.getWidth() / original.getWidth(),
				(float) bitmap.getHeight() / original.getHeight());

		canvas.drawBitmap(original, matrix, paint);
		return bitmap;
	}

	/**
	 * 需要缩放
	 * @param context
	 * @param imgWidth
	 * @param imgHeight
	 * @return
	 */
	public static Rect calculateStageBoundary(Context context,
			int imgWidth, int imgHeight) {

		DisplayMetrics dm = context.getResources()
				.getDisplayMetrics();
		int boundaryWidth = dm.widthPixels;
		// screen height minus 110dp and the status bar
		int boundaryHeight = dm.heightPixels
            - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, dm)
				- ScreenUtils.instance(context).getStatusBarHeight();

		if (imgWidth != 0 || imgHeight != 0) {
			// Taking the smaller ratio keeps the aspect ratio while fitting both sides: a
			// 1080x1700 area and a 2000x1000 image give min(0.54, 1.7) = 0.54, so 1080x540.
			float ratio = Math
					.min((float) boundaryWidth / imgWidth,
							(float) boundaryHeight / imgHeight);

			boundaryWidth = (int) (imgWidth * ratio);
			boundaryHeight = (int) (imgHeight * ratio);
		}

		// Odd sides lose one pixel so both are even, e.g. 1081 becomes 1080.
		if (boundaryWidth % 2 != 0) {
			boundaryWidth--;
		}
		if (boundaryHeight % 2 != 0) {
			boundaryHeight--;
		}
		
		return new Rect(0, 0, boundaryWidth, boundaryHeight);
	}

	/**
	 * 
	 * 将图片缩放到画板大小（尺寸不同时）
	 * Returns: Bitmap
	 */
	public static Bitmap resize4Stage(Bitmap bitmap, Rect boundary) {
		Bitmap resultBitmap = bitmap;

		int bWidth = bitmap.getWidth();
		int bHeight = bitmap.getHeight();
		int bitmapWidth = boundary.width();
		int bitmapHeight = boundary.height();

		float wRatio = (float) bitmapWidth / (float) bWidth;
		float hRatio = (float) bitmapHeight / (float) bHeight;
		// Matching sizes return the same bitmap object, not a copy; otherwise both axes are scaled
		// independently, so a boundary of another shape stretches the image.
		if (wRatio != 1f || hRatio != 1f) {
            resultBitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth,
                    bitmapHeight, true);
		}
		return resultBitmap;
	}

}
