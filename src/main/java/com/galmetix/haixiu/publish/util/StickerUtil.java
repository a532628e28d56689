package com.galmetix.haixiu.publish.util;

public class StickerUtil {


	/**
	 * 计算夹角
	 * 
	 * @param center1
	 * @param center2
	 * @param x
	 * @param y
	 * @return
	 */
	public static float getDegree(float[] center1, float[] center2, int x,
			int y) {
		// Vectors from (x, y) to each center. The angle between them comes from the dot product.
		float[] center1XY = {center1[0] - x, center1[1] - y};
		float[] center2XY = {center2[0] - x, center2[1] - y};
		// If either center coincides with (x, y), the distance is 0 and the result is NaN.
		float p1 = (float) Math.hypot(center1XY[0], center1XY[1]);
		float p2 = (float) Math.hypot(center2XY[0], center2XY[1]);

		float a = (center1XY[0] * center2XY[0] + center1XY[1] * center2XY[1])
			/ (p1 * p2);
		
		// The result is an unsigned angle from 0 to 180 degrees, with no turn direction.
		// Rounding can put the cosine a hair past 1 for parallel vectors.
		return (float) Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, a))));
	}

	/**
	 * 计算两点的距离
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return
	 */
	public static float getDistanceBetweenTwoPoints(int x1, int y1, int x2,
			int y2) {
		return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}


	/**
	 * 计算旋转的角度.
	 * 
	 * @param preDegree float :上次的角度。
	 * 
	 */
	public static float getRotateDegree(int centerX, int centerY, int currentX,
			int currentY, float preDegree) {

		int relativeX = currentX - centerX;
		int relativeY = currentY - centerY;

		// atan2 gives -180..180. The difference from preDegree is not wrapped back into that
		// range.
		return (float) Math.toDegrees(Math.atan2(relativeY, relativeX))
				- preDegree;
	}
	
	/**
	 * 获取旋转后下一个坐标
	 * @param centerX
	 * @param centerY
	 * @param currentX
	 * @param currentY
	 * @param degree
	 * @return
	 */
	public static float[] getCoordinateByRotate(int centerX, int centerY, int currentX,
			int currentY, float degree){
		float coordinate[] = new float[2];
		int dx = currentX - centerX;
		int dy = currentY - centerY;
		double r = Math.toRadians(degree);

		// Rotation about the center. In y-down screen coordinates a positive degree turns
		// clockwise. Example: center (0,0), point (10,0), 90 degrees gives (0,10).
		coordinate[0] = (float) (dx * Math.cos(r) - dy * Math.sin(r));
		coordinate[1] = (float) (dy * Math.cos(r) + dx * Math.sin(r));
		coordinate[0] += centerX;
		coordinate[1] += centerY;
		return coordinate;
	}
	

	/**
	 * 根据中点计算放大倍数
	 * 
	 * @param px
	 * @param py
	 * @param x
	 * @param y
	 * @param lastScale
	 * @return
	 */
	public static float getScale(int px, int py, int x, int y, float lastScale) {
		float p = getDistanceBetweenTwoPoints(px, py, x, y);

		// Returns distance divided by lastScale. A lastScale of 0 gives infinity.
		return p / lastScale;
	}

	/**
	 * 获得贴纸最小值
	 *
	 * @param w0 贴纸宽
     * @param h0 贴纸高
     * @param pw 画布宽
     * @param ph 画布高
     * @return
     */
	public static float getMinScale(int w0, int h0, int w1, int h1, int pw, int ph){
		float result = 0.0f;
		if (ph > pw) {
			// A portrait canvas compares widths only, a landscape canvas heights only, and a
			// square canvas uses summed sizes.
			result = Math.max(w0 / (float)pw, w1 / (float)pw);

		} else if (ph < pw) {
			result = Math.max(h0 / (float)ph, h1 / (float)ph);
		} else {
			result = Math.max((w0 + w1) / (float)pw, (h0 + h1) / (float)ph);
		}

		// Rounds to one decimal, e.g. 0.46 -> 0.5.
		result = (float) Math.round(result * 10.0f) / 10.0f;
		return result;
	}

	public static float getMaxScale(int width, int height, int pw, int ph) {
		float result = Math.min(pw / (float)width, ph / (float)height);
		// Uses floor, not round, so the result never exceeds the fitting ratio. Example: 2.37 ->
		// 2.3.
		result = (float) Math.floor(result * 10) / 10;
		return result;
	}



}
