/*
 * Copies the fields of a Calendar once, in the constructor, into Integer fields that the getters
 * return unchanged, so later changes to that Calendar are not seen.
 */
package com.sohu.rd.td.util;

import java.util.Calendar;

public class CalendarGetter {

	public CalendarGetter(Calendar current) {
		year = new Integer(current.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so adding 1 gives January as 1 and December as 12.
		month = new Integer(current.get(Calendar.MONTH) + 1);
		date = new Integer(current.get(Calendar.DAY_OF_MONTH));
		hour = new Integer(current.get(Calendar.HOUR_OF_DAY));
		minute = new Integer(current.get(Calendar.MINUTE));
		second = new Integer(current.get(Calendar.SECOND));
		week = new Integer(current.get(Calendar.WEEK_OF_MONTH));
		// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so subtracting 1 gives Monday 1
		// through Saturday 6 and Sunday 0, which the next line turns into 7.
		day = new Integer(current.get(Calendar.DAY_OF_WEEK) - 1);
		if (day.intValue() == 0) day = new Integer(7);
		isCorrect = true;
	}

	public Integer getDate() {
		return date;
	}

	public Integer getDay() {
		return day;
	}

	public Integer getHour() {
		return hour;
	}

	public boolean isCorrect() {return isCorrect;}

	public Integer getMinute() {
		return minute;
	}

	public Integer getMonth() {
		return month;
	}

	public Integer getSecond() {
		return second;
	}

	public Integer getWeek() {
		return week;
	}

	public Integer getYear() {
		return year;
	}

	private Integer year = null;
	private Integer month = null;
	private Integer date = null;
	private Integer hour = null;
	private Integer minute = null;
	private Integer second = null;
	private Integer week = null;
	private Integer day = null;
	private boolean isCorrect = false;
}
