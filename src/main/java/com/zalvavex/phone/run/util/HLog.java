/*
 * The log wrappers prefix each message with the method name, and the toast helpers do nothing when
 * the context is null.
 */
package com.zalvavex.phone.run.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * 日志与提示：日志带上方法名，toast 在 context 为空时（如 fragment 已脱离）不显示。
 */
public class HLog {

	public static void e(String tag, String method, String msg) {
		// For example, tag "FileUtils" with method "saveBitmapBackPath" logs "saveBitmapBackPath:
		// e=...".
		Log.e(tag, method + ": " + msg);
	}

	public static void i(String tag, String method, String msg) {
		Log.i(tag, method + ": " + msg);
	}

	public static void v(String tag, String method, String msg) {
		Log.v(tag, method + ": " + msg);
	}

	public static void w(String tag, String method, String msg) {
		Log.w(tag, method + ": " + msg);
	}

	public static void d(String tag, String method, String msg) {
		Log.d(tag, method + ": " + msg);
	}

	/**
	 * This goes through the String overload, so a null context also shows nothing here.
	 */
	public static void toastShort(Context context, String msg) {
		showToast(context, msg, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, int resId, int duration) {
		if (context != null) {
			// The context is checked before getString because resolving the resource needs it.
			showToast(context, context.getString(resId), duration);
		}
	}

	public static void showToast(Context context, String msg, int duration) {
		if (context != null) {
			Toast.makeText(context, msg, duration).show();
		}
	}
}
