/*
 * Parses, shifts and formats dates in the default time zone, and each call builds its own
 * SimpleDateFormat with Locale.US. Strings enter through stringToDate, which tries the date-time
 * pattern before the date-only one. The week helpers parse through calendar, step in whole days
 * and format back with the date-only pattern.
 */
package com.zalvavex.phone.run.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具：日期串为 "yyyy-MM-dd"（月、日可不补零），时间串为 "yyyy-MM-dd HH:mm:ss"。
 */
public class TimeUtil {

	private static final String DATE = "yyyy-MM-dd";
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 解析 "yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd"，都不是时返回 null
	 */
	public static Date stringToDate(String str) {
		try {
			// The full pattern goes first because the date-only pattern also accepts the start of
			// a date-time string and would drop its time.
			return new SimpleDateFormat(DATE_TIME, Locale.US).parse(str);
		} catch (ParseException e) {
			try {
				return new SimpleDateFormat(DATE, Locale.US).parse(str);
			} catch (ParseException e1) {
				return null;
			}
		}
	}

	public static Date dateAddDay(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.add carries into months and years, and a negative count goes back.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/**
	 * now 与 then 相差的 {天数, 余下的小时数, 余下的分钟数}
	 */
	public static long[] compareTimes(Date now, Date then) {
		long diff = now.getTime() - then.getTime();
		// Integer division keeps whole units only: 1590 minutes gives {1, 2, 30}. If then is after
		// now, all three parts come out zero or negative.
		long minutes = diff / 60000;
		return new long[]{minutes / (24 * 60), minutes / 60 % 24, minutes % 60};
	}

	public static String getNowTime() {
		return new SimpleDateFormat(DATE_TIME, Locale.US).format(new Date());
	}

	/**
	 * 把 date 从 fromFormat 转成 toFormat，无法解析时原样返回
	 */
	public static String transformDate(String date, String fromFormat, String toFormat) {
		try {
			// A parse error returns the input unchanged; an invalid pattern string instead makes
			// the SimpleDateFormat constructor throw IllegalArgumentException.
			return new SimpleDateFormat(toFormat, Locale.US).format(new SimpleDateFormat(fromFormat, Locale.US).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	/**
	 * 所在周的周一和周日 {"yyyy-MM-dd", "yyyy-MM-dd"}
	 */
	public static String[] getMonSunBydate(String date) {
		Calendar calendar = calendar(date);
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 counts the days since
		// Monday: Monday gives 0 and Sunday gives 6, which puts Sunday at the end of the week.
		calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.US);
		String monday = format.format(calendar.getTime());
		// Six days on from that Monday is the Sunday of the same week.
		calendar.add(Calendar.DAY_OF_MONTH, 6);
		return new String[]{monday, format.format(calendar.getTime())};
	}

	/**
	 * 前后移动若干周后的日期
	 */
	public static String getDateByWeekop(String date, int weeks) {
		Calendar calendar = calendar(date);
		// Stepping in days keeps the weekday, and the step rolls over month and year ends.
		calendar.add(Calendar.DAY_OF_MONTH, weeks * 7);
		return new SimpleDateFormat(DATE, Locale.US).format(calendar.getTime());
	}

	/**
	 * 星期几：1 周日 … 7 周六
	 */
	public static int getWeekByDate(String date) {
		// Returns the Calendar constant, from SUNDAY 1 to SATURDAY 7.
		return calendar(date).get(Calendar.DAY_OF_WEEK);
	}

	public static boolean isDateString(String str) {
		return str != null && str.matches("\\d{4}-\\d{1,2}-\\d{1,2}");
	}

	private static Calendar calendar(String date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(stringToDate(date));
		return calendar;
	}
}
