/*
 * Parses and formats dates with reusable SimpleDateFormat objects, plus two helpers that build new
 * formatters on each call. Two synchronized maps cache formatters by pattern string, one set to
 * GMT and one to GMT+8. A formatter is created and stored the first time its pattern is seen. Each
 * later use locks that formatter, because one instance is shared by every caller. Null or empty
 * input gives null or "" instead of an error.
 */
package vpn.flashapp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * 所有的时间格式重用，减少GC，提高效率
 */
public class DateUtils {
	/**
	 * Maps a pattern string to a formatter set to GMT. The synchronized map protects single get
	 * and put calls, and each formatter is locked on its own while it is used.
	 */
	private static Map<String, SimpleDateFormat> gmtFormatMap = Collections
			.synchronizedMap(new HashMap<String, SimpleDateFormat>());

	/**
	 * Same as gmtFormatMap but set to GMT+8, so formatting one Date through both maps gives clock
	 * times eight hours apart.
	 */
	private static Map<String, SimpleDateFormat> chinaFormatMap = Collections
			.synchronizedMap(new HashMap<String, SimpleDateFormat>());

	/**
	 * 解析GMT时间
	 */
	public static Date parseGMTDate(String strDate, String format)
			throws Exception {
		Date d = null;
		// Null or empty input returns null without creating or touching a cached formatter.
		if (strDate != null && !"".equals(strDate)) {
			SimpleDateFormat df = gmtFormatMap.get(format);
			if (df == null) {
				df = new SimpleDateFormat(format);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				gmtFormatMap.put(format, df);
			}
			try {
				// The cached formatter is shared by all threads through the map, so parse must run
				// under its lock.
				synchronized (df) {
					d = df.parse(strDate);
				}
			} catch (ParseException e) {
				// The ParseException is replaced by a plain Exception that names only the input
				// string, so the error position is lost.
				throw new Exception("Unexpected format(" + strDate
						+ ") returned");
			}
		}
		return d;
	}

	/**
	 * 格式化GMT时间
	 */
	public static String formatGMTDate(Date date, String format)
			throws Exception {
		String strDate = "";
		// A null date returns "" rather than throwing.
		if (date == null) {
			return strDate;
		}
		SimpleDateFormat df = gmtFormatMap.get(format);
		if (df == null) {
			df = new SimpleDateFormat(format);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			gmtFormatMap.put(format, df);
		}
		try {
			synchronized (df) {
				strDate = df.format(date);
			}
		} catch (Exception e) {
			throw new Exception("Unexpected format(" + date + ") returned");
		}
		return strDate;
	}

	/**
	 * 解析GMT+08时间
	 */
	public static Date parseChinaDate(String strDate, String format)
			throws Exception {
		Date d = null;
		if (strDate != null && !"".equals(strDate)) {
			SimpleDateFormat df = chinaFormatMap.get(format);
			if (df == null) {
				df = new SimpleDateFormat(format);
				df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				chinaFormatMap.put(format, df);
			}
			try {
				synchronized (df) {
					d = df.parse(strDate);
				}
			} catch (ParseException e) {
				throw new Exception("Unexpected format(" + strDate
						+ ") returned");
			}
		}
		return d;
	}

	/**
	 * 格式化GMT+08时间
	 */
	public static String formatChinaDate(Date date, String format)
			throws Exception {
		String strDate = "";
		if (date == null) {
			return strDate;
		}
		SimpleDateFormat df = chinaFormatMap.get(format);
		if (df == null) {
			df = new SimpleDateFormat(format);
			df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			chinaFormatMap.put(format, df);
		}
		try {
			synchronized (df) {
				strDate = df.format(date);
			}
		} catch (Exception e) {
			throw new Exception("Unexpected format(" + date + ") returned");
		}
		return strDate;
	}

	/**
	 * 把秒数转化为指定格式的日期字符串
	 */
	public static String getStrTime(String cc_time) {
		String re_StrTime = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
		// cc_time is in seconds since the epoch, and multiplying by 1000 gives milliseconds, e.g.
		// "1" becomes 1000 ms. A non-numeric string throws NumberFormatException. The output uses
		// the default time zone.
		long lcc_time = Long.valueOf(cc_time);
		re_StrTime = sdf.format(new Date(lcc_time * 1000L));
		return re_StrTime;

	}

	/**
	 * 根据传入的日期：yyyy年M月，返回当月第一天和最后一天0时0分0秒的时间戳，解析失败时返回null
	 */
	public static String[] getMinMaxTimestampForMonth(String datestr) {
		String[] datastr = null;
		Date date = null;
		Date date2 = null;
		Date date3 = null;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy年M月");
			date = format.parse(datestr);

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			cal.set(Calendar.DAY_OF_MONTH, 1);
			SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
			// Formatting to yyyy-MM-dd and parsing back drops any time of day, which gives
			// midnight in the default time zone.
			date2 = format2.parse(new SimpleDateFormat("yyyy-MM-dd")
					.format(cal.getTime()));
			// roll on DAY_OF_MONTH wraps inside the month without changing it. From day 1, rolling
			// by -1 lands on the last day, e.g. 2014年2月 gives 28 February.
			cal.roll(Calendar.DAY_OF_MONTH, -1);
			SimpleDateFormat format3 = new SimpleDateFormat("yyyy-MM-dd");
			date3 = format3.parse(new SimpleDateFormat("yyyy-MM-dd")
					.format(cal.getTime()));
			datastr = new String[2];
			// Both values are epoch milliseconds turned into strings.
			datastr[0] = String.valueOf(date2.getTime());
			datastr[1] = String.valueOf(date3.getTime());
		} catch (Exception e) {
			// 解析失败时返回null
		}

		return datastr;
	}
}
