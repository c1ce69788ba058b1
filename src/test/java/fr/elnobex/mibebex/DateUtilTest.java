/*
 * Checks how DateUtil reads and formats dates. API timestamps, US dates and epoch seconds become
 * day, short month and year text. Input that doesn't parse gives an empty string, three zeros or
 * the current time. Elapsed time is written in hours or days.
 */
package fr.elnobex.mibebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

	@Test
	public void formatsApiAndUsDatesAndSeconds() {
		assertEquals("03 May 2012", DateUtil.parseDate("2012-05-03 14:07:00"));
		// A date with no time part doesn't match the API pattern, so the result is an empty
		// string.
		assertEquals("", DateUtil.parseDate("2012-05-03"));
		assertEquals("", DateUtil.parseDate("soon"));
		assertEquals("25 Dec 2012", DateUtil.parseDate(DateUtil.US_DATE_FORMAT, "2012-12-25"));
		assertEquals("", DateUtil.parseDate(DateUtil.US_DATE_FORMAT, "25/12/2012"));
		// 2012-04-03 12:00 UTC: the same day in every time zone within 11 hours
		assertEquals("03 Apr 2012", DateUtil.parseDate(1333454400L));
	}

	@Test
	public void readsDatesAndFallsBack() {
		Calendar c = Calendar.getInstance();
		c.setTime(DateUtil.getDate("2012-05-03 14:07:09"));
		assertEquals(2012, c.get(Calendar.YEAR));
		assertEquals(Calendar.MAY, c.get(Calendar.MONTH));
		assertEquals(14, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(9, c.get(Calendar.SECOND));
		long now = System.currentTimeMillis();
		// An API date that doesn't parse falls back to the current time, so five seconds of slack
		// are allowed.
		assertTrue(Math.abs(DateUtil.getDate("yesterday").getTime() - now) < 5000);

		// The month is zero-based as in Calendar, so December comes back as 11.
		assertArrayEquals(new int[] {2012, 11, 25}, DateUtil.getDate(DateUtil.US_DATE_FORMAT, "2012-12-25"));
		assertArrayEquals(new int[] {0, 0, 0}, DateUtil.getDate(DateUtil.US_DATE_FORMAT, "none"));
	}

	@Test
	public void elapsedTimeInHoursThenInDays() {
		SimpleDateFormat api = new SimpleDateFormat(DateUtil.API_DATE_FORMAT);
		long now = System.currentTimeMillis();
		// Five hours and ten minutes is cut down to whole hours and padded to two digits, giving
		// "05 heures".
		assertEquals("05 heures", DateUtil.getElapsedTime(api.format(new Date(now - 5 * 3600000L - 600000))));
		// 74 hours is past a day, so the result switches to days: 74 / 24 = 3, giving "03 jours".
		assertEquals("03 jours", DateUtil.getElapsedTime(api.format(new Date(now - 74 * 3600000L))));
	}
}
