/*
 * Each check returns false for null and uses String.matches, which must match the entire string.
 */
package com.zalvavex.phone.run.util;

import com.zalvavex.phone.run.config.GVariable;

/**
 * 输入格式检查：手机号、邮箱、密码。
 */
public class CheckString {

	public static boolean isEmail(String str) {
		return str != null && str.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/**
	 * 11 位中国大陆手机号
	 */
	public static boolean isMobileNO(String str) {
		// For example, "13912345678" passes, while "12912345678" and 10-digit numbers fail.
		return str != null && str.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * 密码须含大写字母、小写字母、数字和特殊字符（GVariable.matchUpper~matchSpecial）
	 */
	public static boolean password(String str) {
		// All four patterns must match the whole input, so each GVariable pattern has to allow the
		// characters around what it looks for.
		return str != null && str.matches(GVariable.matchUpper) && str.matches(GVariable.matchLower)
				&& str.matches(GVariable.matchDigit) && str.matches(GVariable.matchSpecial);
	}
}
