/*
 * toBlur shrinks the source, copies it into a mutable ARGB_8888 bitmap and runs blur twice on its
 * pixel array, first along rows and then along columns. It returns a new bitmap about 1/scaleRatio
 * the size, and the source is not changed.
 */
package com.zalvavex.phone.run.util;

import android.graphics.Bitmap;

/**
 * 背景模糊：先按 scaleRatio 缩小，再做一次横竖方框模糊。
 */
public class FastBlurUtil {

	private static final int RADIUS = 8;

	public static Bitmap toBlur(Bitmap source, int scaleRatio) {
		// Integer division with a floor of 1: 100×50 with ratio 8 gives 12×6, and ratio 0 throws
		// ArithmeticException.
		int w = Math.max(1, source.getWidth() / scaleRatio);
		int h = Math.max(1, source.getHeight() / scaleRatio);
		Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		pix = blur(blur(pix, w, h, 1, w), w, h, w, 1);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/** 沿一个方向（step 为相邻像素的下标差，line 为行/列间距）做方框平均 */
	private static int[] blur(int[] src, int w, int h, int step, int line) {
		int[] out = new int[src.length];
		int len = step == 1 ? w : h;
		int lines = step == 1 ? h : w;
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the edges: at i = 0 it averages 9 pixels (0..8), and in
				// the middle it averages 17.
				for (int k = Math.max(0, i - RADIUS); k <= Math.min(len - 1, i + RADIUS); k++) {
					int c = src[l * line + k * step];
					// >>> keeps alpha unsigned, and each channel is summed separately so no
					// channel carries into another.
					a += c >>> 24; r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF; n++;
				}
				// Integer division truncates each average toward zero.
				out[l * line + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
			}
		}
		return out;
	}
}
