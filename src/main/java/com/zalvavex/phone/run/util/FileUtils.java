/*
 * Writes one JPEG at quality 100, and try-with-resources closes the stream.
 */
package com.zalvavex.phone.run.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/**
	 * 把图片存为 dir/name.jpg（目录不存在时创建），返回文件路径，失败时返回空串
	 */
	public static String saveBitmapBackPath(String dir, Bitmap bitmap, String name) {
		File folder = new File(dir);
		// The result is not checked; if the folder cannot be made, opening the stream throws and
		// the method logs and returns "".
		folder.mkdirs();
		File file = new File(folder, name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// compress returning false also falls through to "".
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				return file.getAbsolutePath();
			}
		} catch (IOException e) {
			HLog.e("FileUtils", "saveBitmapBackPath", "e=" + e.getMessage());
		}
		return "";
	}
}
