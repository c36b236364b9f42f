/*
 * Tests whether a non-null string is made only of the digits 0 to 9.
 */
package com.zalvavex.phone.run.util;

public class StringUtil {

	/**
	 * 是否全部由数字组成（空串不算）
	 */
	public static boolean isNumeric(String str) {
		return str != null && str.matches("\\d+");
	}
}
