/*
 * Returns the device brand and model strings from android.os.Build.
 */
package com.zalvavex.phone.run.util;

import android.os.Build;

public class PhoneInfo {

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getModel() {
		return Build.MODEL;
	}
}
