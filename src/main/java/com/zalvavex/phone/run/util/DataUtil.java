/*
 * Reads fixed offsets from a scale frame and turns profile strings into BMI and pounds; the BMI
 * and pound results are rounded to one decimal through getAccurateToFloatOne.
 */
package com.zalvavex.phone.run.util;

import android.text.TextUtils;

import java.math.BigDecimal;

/**
 * 体脂秤数据。GATT 通知与 18 字节广播数据同一格式：[7][8] 体重原始值，[9] 电量，[10] 肌肉。
 */
public class DataUtil {

	public static float getWeight(byte[] data) {
		// A frame shorter than 9 bytes throws ArrayIndexOutOfBoundsException.
		return BleUtil.getWeight(data[7], data[8]);
	}

	public static int getBattery(byte[] data) {
		// The byte is masked to unsigned, so -56 reads as 200.
		return data[9] & 0xFF;
	}

	/**
	 * 帧中没有体脂字段，返回 0
	 */
	public static float getBodyFat(byte[] data) {
		return 0f;
	}

	/**
	 * BMI = 体重(kg) / 身高(m)^2，身高或体重缺失时为 0
	 */
	public static float getHealth(String height, String weight) {
		if (TextUtils.isEmpty(height) || TextUtils.isEmpty(weight) || !height.matches("[0-9.]+") || !weight.matches("[0-9.]+")) {
			return 0f;
		}
		float h = Float.parseFloat(height) / 100f;
		// For example, height "170" and weight "65" give h = 1.7, and 65 / 2.89 ≈ 22.49 rounds to
		// 22.5. A height of "0" gives 0.
		return h == 0 ? 0f : getAccurateToFloatOne(Float.parseFloat(weight) / (h * h));
	}

	public static float getPound(float kg) {
		// For example, 70 kg × 2.2046226 = 154.32, which rounds to 154.3.
		return getAccurateToFloatOne(kg * 2.2046226f);
	}

	/**
	 * 四舍五入保留一位小数
	 */
	public static float getAccurateToFloatOne(float value) {
		// Float.toString gives the shortest decimal form first, so 2.25f rounds half up to 2.3
		// rather than working from its binary float digits.
		return new BigDecimal(Float.toString(value)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
	}
}
