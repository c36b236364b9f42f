/*
 * Static getters and setters for one private preferences file; every call looks the file up by
 * name through the given context, so any context of the app reaches the same values. Setters use
 * apply(), which updates memory at once and writes to disk in the background.
 */
package com.zalvavex.phone.run.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置，全部保存在同一个 SharedPreferences 文件中。
 */
public class PreferenceUtil {

	private static final String NAME = "run_preferences";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The default applies only when the key is absent; a key stored under another type makes the
	 * SharedPreferences getter throw ClassCastException.
	 */
	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return sp(context).getBoolean(key, defValue);
	}

	public static float getFloat(Context context, String key, float defValue) {
		return sp(context).getFloat(key, defValue);
	}

	public static int getInt(Context context, String key, int defValue) {
		return sp(context).getInt(key, defValue);
	}

	public static String getString(Context context, String key, String defValue) {
		return sp(context).getString(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		sp(context).edit().putBoolean(key, value).apply();
	}

	public static void setFloat(Context context, String key, float value) {
		sp(context).edit().putFloat(key, value).apply();
	}

	public static void setInt(Context context, String key, int value) {
		sp(context).edit().putInt(key, value).apply();
	}

	public static void setString(Context context, String key, String value) {
		sp(context).edit().putString(key, value).apply();
	}
}
