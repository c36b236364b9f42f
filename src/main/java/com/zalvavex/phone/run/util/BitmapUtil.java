/*
 * Decodes a raw resource with RGB_565, which stores two bytes per pixel and drops alpha;
 * decodeStream returns null when the resource is not a decodable image.
 */
package com.zalvavex.phone.run.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

	/**
	 * 以 RGB_565 读取图片资源，省内存
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeStream(context.getResources().openRawResource(resId), null, opt);
	}
}
