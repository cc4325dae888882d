/*
 * Converts between Date objects and text in fixed patterns, measures day and hour gaps, and turns
 * epoch-second strings into Chinese relative labels. Each format or parse call builds its own
 * SimpleDateFormat, so no formatter state is shared. On a bad pattern or unparseable text it
 * retries a default pattern, then yields an empty string or null.
 */
package com.QUASANIA.icam.app.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUitls {
	// 日期格式
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String DATE_FORMAT_CN = "yyyy年MM月dd日";
	private static final String DAY_FORMAT = "yyyyMMdd";
	private static final String MONTH_FORMAT = "yyyy-MM";

	// 时间格式
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final int TIME_DAY_MILLISECOND = 24 * 3600 * 1000;
	public static final int TIME_HOUR_MILLISECOND = 3600 * 1000;
	private static final String TIME_FORMAT_CN = "yyyy年MM月dd日 HH:mm:ss";
	private static final String TIME_FORMAT_HOUR = "HH:mm";

	/**
	 * A null date gives an empty string. An invalid pattern makes the SimpleDateFormat constructor
	 * throw, and the date is then written with the full date-time pattern instead.
	 */
	public static String getFormatDateTime(Date currDate, String format) {
		String result;
		if (currDate == null)
			return "";

		try {
			SimpleDateFormat dtFormatdB = new SimpleDateFormat(format);
			result = dtFormatdB.format(currDate);

		} catch (Exception e) {
			SimpleDateFormat dtFormatdB = new SimpleDateFormat(TIME_FORMAT);
			result = "";
			try {
				result = dtFormatdB.format(currDate);
			} catch (Exception error) {
			}

		}
		return result;
	}

	public static String getFormatDate(Date currDate, String format) {
		String result;
		if (currDate == null)
			return "";
		try {
			SimpleDateFormat dtFormatdB = new SimpleDateFormat(format);
			result = dtFormatdB.format(currDate);
		} catch (Exception e) {
			SimpleDateFormat dtFormatdB = new SimpleDateFormat(DATE_FORMAT);
			result = null;
			try {
				result = dtFormatdB.format(currDate);
			} catch (Exception error) {
			}
		}

		return result;
	}

	/**
	 * 取得两个日期的相差天数
	 * 
	 * @param fristTime
	 * @param lastTime
	 * @return
	 */
	public static int getDaysBetweenDates(Date fristTime, Date lastTime) {
		// Formatting to yyyy-MM-dd and parsing back drops the time of day, so 23:00 one day and
		// 01:00 the next count as 1 day although only two hours apart. Both arguments must be
		// non-null.
		Date date1 = getFormatDateTime(getFormatDate(fristTime, DATE_FORMAT),
				DATE_FORMAT);
		Date date2 = getFormatDateTime(getFormatDate(lastTime, DATE_FORMAT),
				DATE_FORMAT);
		Long days = (date2.getTime() - date1.getTime()) / TIME_DAY_MILLISECOND;
		return days.intValue();
	}

	/**
	 * 取得两个时间字符串的时间相差天数
	 * 
	 * @param fristTime
	 * @param lastTime
	 * @return
	 */
	public static int getDaysBetweenDates(String fristTime, String lastTime) {
		Date date1 = getFormatDateTime(fristTime, DATE_FORMAT);
		Date date2 = getFormatDateTime(lastTime, DATE_FORMAT);
		Long days = (date2.getTime() - date1.getTime()) / TIME_DAY_MILLISECOND;
		return days.intValue();
	}

	/**
	 * 取得两个时间字符串的时间相差小时
	 * 
	 * @param fristTime
	 * @param lastTime
	 * @return
	 */
	public static int getHoursBetweenTimes(String fristTime, String lastTime) {
		Date date1 = getFormatDateTime(fristTime, TIME_FORMAT);
		Date date2 = getFormatDateTime(lastTime, TIME_FORMAT);
		// Whole hours, truncated toward zero: a 90-minute gap gives 1, and the count is negative
		// when lastTime is earlier.
		Long hours = (date2.getTime() - date1.getTime()) / TIME_HOUR_MILLISECOND;
		return hours.intValue();
	}

	/**
	 * 按yyyy-MM-dd HH:mm:ss格式化时间
	 * 
	 * @param currDate
	 * @return
	 */
	public static String getFormatDateTime(Date currDate) {
		return getFormatDateTime(currDate, TIME_FORMAT);
	}

	/**
	 * 将时间截取到秒
	 * 
	 * @param currDate
	 * @return
	 */
	public static Date getFormatDateTimeToTime(Date currDate) {
		// Round-tripping through the seconds pattern discards milliseconds; a null input comes
		// back as null because the empty string fails to parse.
		return getFormatDateTime(getFormatDateTime(currDate));
	}

	/**
	 * 按yyyy-MM-dd HH:mm:ss解析时间字符串
	 * 
	 * @param currDate
	 * @return
	 */
	public static Date getFormatDateTime(String currDate) {
		return getFormatDateTime(currDate, TIME_FORMAT);
	}

	public static String getFormatDateTime_CN(Date currDate) {
		return getFormatDateTime(currDate, TIME_FORMAT_CN);
	}

	/**
	 * 按指定格式解析时间字符串，失败时按yyyy-MM-dd HH:mm:ss解析
	 * 
	 * @param currDate
	 * @param format
	 * @return
	 */
	public static Date getFormatDateTime(String currDate, String format) {
		// Returns null for null input or for text that matches neither the given pattern nor the
		// full date-time pattern.
		Date date = null;
		if (currDate != null) {
			try {
				SimpleDateFormat dtFormatdB = new SimpleDateFormat(format);
				date = dtFormatdB.parse(currDate);
			} catch (Exception e) {
				SimpleDateFormat dtFormatdB = new SimpleDateFormat(TIME_FORMAT);
				try {
					date = dtFormatdB.parse(currDate);
				} catch (Exception error) {
				}
			}
		}
		return date;
	}

	public static String getFormatDate(Date currDate) {
		return getFormatDate(currDate, DATE_FORMAT);
	}

	/**
	 * Both arguments are epoch timestamps as digit strings, and day must be in seconds within int
	 * range because FomatTime and FomatTimeHour read it with Integer.parseInt. More than 2 days
	 * back shows a Chinese date, 2 and 1 get day-labels, and anything else, including a day after
	 * today, is labelled by hour.
	 */
	public String getDateBetweenTodaysValues(String day, String today) {
		Date dayDate = FormatTimeStamp(day);
		Date todayDate = FormatTimeStamp(today);
		int betTime = getDaysBetweenDates(dayDate, todayDate);
		String hourTime = FomatTimeHour(day);
		String result;
		if (betTime > 2) {
			result = FomatTime(day);
		} else if (betTime == 2) {
			result = "前天:" + hourTime;
		} else if (betTime == 1) {
			result = "昨天:" + hourTime;
		} else {
			Calendar cal = getTimeCalender(day);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			if (hour >= 6 && hour < 8) {
				result = "早上:" + hourTime;
			} else if (hour >= 8 && hour < 11) {
				result = "上午:" + hourTime;
			} else if (hour >= 11 && hour < 13) {
				result = "中午:" + hourTime;
			} else if (hour >= 13 && hour < 18) {
				result = "下午:" + hourTime;
			} else {
				// Hours 18 to 23 and 0 to 5 land here.
				result = "晚上:" + hourTime;
			}

		}
		return result;
	}

	public String FomatTime(String t) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_CN);
		// Widening to Long before multiplying by 1000 keeps the milliseconds from overflowing int;
		// DateFormat.format reads the Long as milliseconds since the epoch.
		Long time = new Long(Integer.parseInt(t));
		time = time * 1000;
		return format.format(time);
	}

	public String FomatTimeHour(String t) {
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT_HOUR);
		Long time = new Long(Integer.parseInt(t));
		time = time * 1000;
		return format.format(time);
	}

	public Calendar getTimeCalender(String t) {
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
		// The formatter's own calendar, in the default time zone, is set to the instant, so the
		// hour read later is local time.
		Calendar calendar = format.getCalendar();
		calendar.setTimeInMillis(Long.parseLong(t) * 1000);
		return calendar;
	}

	public Date FormatTimeStamp(String time) {
		Date date = new Date();
		if (time != null) {
			long theTime = Long.parseLong(time);
			// 10位及以下视为秒级时间戳
			if (time.length() <= 10) {
				theTime = theTime * 1000;
			}
			date = new Timestamp(theTime);
		}
		return date;
	}

}
