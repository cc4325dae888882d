/*
 * Checks small helpers by their results: date spans and labels in DateUitls, the order two Wi-Fi
 * comparators give scan results, and time strings from PlayerVideoActivity and MessageAdapter.
 * Times come from secs, so each label is computed in the JVM's default time zone.
 */
package com.QUASANIA.icam.app.utils;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;

import com.QUASANIA.icam.app.Activity.PlayerVideoActivity;
import com.QUASANIA.icam.app.Data.WifiComparator;
import com.QUASANIA.icam.app.adapter.MessageAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	private static String secs(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear zeroes seconds and milliseconds, so the value is whole epoch seconds, returned as
		// a string because the helpers take text.
		c.clear();
		c.set(2020, Calendar.MAY, day, hour, minute);
		return String.valueOf(c.getTimeInMillis() / 1000);
	}

	@Test
	public void dateUitls() {
		// Counts calendar days, not 24-hour spans: 23:00 to 01:00 the next day is only two hours,
		// yet gives 1.
		assertEquals(1, DateUitls.getDaysBetweenDates("2020-05-10 23:00:00", "2020-05-11 01:00:00"));
		assertEquals(3, DateUitls.getDaysBetweenDates(DateUitls.getFormatDateTime("2020-05-10 23:00:00"),
				DateUitls.getFormatDateTime("2020-05-13 01:00:00")));
		// Partial hours are dropped: 23:00 to 00:30 is 1.5 hours and gives 1, and the reversed
		// pair gives -1.
		assertEquals(1, DateUitls.getHoursBetweenTimes("2020-05-10 23:00:00", "2020-05-11 00:30:00"));
		assertEquals(-1, DateUitls.getHoursBetweenTimes("2020-05-11 00:30:00", "2020-05-10 23:00:00"));

		DateUitls d = new DateUitls();
		String today = secs(10, 12, 0);
		// Measured against noon on May 10, a time four days back gets the full date, while May 8
		// and May 9 get their own two-days-back and one-day-back labels with the clock time.
		assertEquals("2020年05月06日", d.getDateBetweenTodaysValues(secs(6, 9, 30), today));
		assertEquals("前天:09:30", d.getDateBetweenTodaysValues(secs(8, 9, 30), today));
		assertEquals("昨天:21:05", d.getDateBetweenTodaysValues(secs(9, 21, 5), today));
		// same day: each time gets the label of its own part of the day
		assertEquals("早上:07:15", d.getDateBetweenTodaysValues(secs(10, 7, 15), today));
		assertEquals("晚上:20:15", d.getDateBetweenTodaysValues(secs(10, 20, 15), today));

		// Ten digits are read as seconds and scaled by 1000; thirteen digits are taken as
		// milliseconds.
		assertEquals(1600000000000L, d.FormatTimeStamp("1600000000").getTime());
		assertEquals(1600000000123L, d.FormatTimeStamp("1600000000123").getTime());
	}

	@Test
	public void wifiOrderings() {
		List<ScanResult> list = new ArrayList<ScanResult>();
		for (int level : new int[] {-70, -45, -100, -50}) {
			ScanResult r = new ScanResult();
			r.level = level;
			list.add(r);
		}
		Collections.sort(list, new WifiComparator());
		// Both comparators put the strongest signal, the highest dBm, first.
		assertEquals(Arrays.asList(-45, -50, -70, -100), levels(list));
		Collections.sort(list, new WifiSingalCompator());
		assertEquals(Arrays.asList(-45, -50, -70, -100), levels(list));
	}

	private static List<Integer> levels(List<ScanResult> list) {
		List<Integer> out = new ArrayList<Integer>();
		for (ScanResult r : list) {
			out.add(r.level);
		}
		return out;
	}

	@Test
	public void playerAndMessageTimes() {
		assertEquals("02:05", PlayerVideoActivity.cal(125));
		// Fractions of a second are dropped, and zero or negative seconds both print 00:00.
		// unitFormat truncates and then pads to two digits, so 7.9 gives 07.
		assertEquals("00:59", PlayerVideoActivity.cal(59.9f));
		assertEquals("00:00", PlayerVideoActivity.cal(0));
		assertEquals("00:00", PlayerVideoActivity.cal(-3));
		assertEquals("07", PlayerVideoActivity.unitFormat(7.9f));
		assertEquals("42", PlayerVideoActivity.unitFormat(42));

		MessageAdapter adapter = new MessageAdapter(RuntimeEnvironment.getApplication(), null, null);
		// The result is month-day and hour:minute, so 09:30 on May 10 gives 05-10 09:30.
		assertEquals("05-10 09:30", adapter.FomatTime(secs(10, 9, 30)));
	}
}
