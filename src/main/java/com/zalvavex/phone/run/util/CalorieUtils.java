package com.zalvavex.phone.run.util;

/**
 * 跑步机运动消耗，单位为千分之一千卡（runHeat/1000 即千卡）。
 * 按 ACSM 代谢公式：摄氧量(ml/kg/min) = 3.5 + 水平系数×速度(m/min) + 坡度系数×速度×坡度，
 * 6 km/h 以下按步行（0.1, 1.8），以上按跑步（0.2, 0.9）；每升氧约 5 千卡。
 */
public class CalorieUtils {

	public static double calculateCalorieBySecond(float weight, int second, float speed, int slope) {
		double metersPerMinute = speed * 1000 / 60.0;
		double grade = slope / 100.0;
		boolean walk = speed < 6;
		double vo2 = 3.5 + (walk ? 0.1 : 0.2) * metersPerMinute + (walk ? 1.8 : 0.9) * metersPerMinute * grade;
		// vo2 * weight / 1000 升/分钟 × 5 千卡/升 × 秒/60，再 ×1000
		return vo2 * weight * 5 * second / 60.0;
	}
}
