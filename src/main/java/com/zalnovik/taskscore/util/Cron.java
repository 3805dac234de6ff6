/*
 * Turns a Calendar into seven-field cron expressions (seconds, minutes, hours, day of month,
 * month, day of week, year) that repeat at the calendar's time daily, on weekdays, weekly, monthly
 * or yearly. Seconds are always 0, and '?' fills whichever day field is not used.
 */
package com.zalnovik.taskscore.util;

import java.util.Calendar;

public class Cron {
	/**
	 * Index 0 is empty because Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
	 */
	final static String[] DAYS = new String[] {"","SUN","MON","TUE","WED","THU","FRI","SAT"};
	
	public static String daily(Calendar date) {
		int min = date.get(Calendar.MINUTE);
		int hour = date.get(Calendar.HOUR_OF_DAY);
		
		
		// For 9:05 this gives "0 5 9 * * ? *".
		return String.format("0 %d %d * * ? *", min, hour);
	}
	
	public static String everyWeekday(Calendar date) {
		int min = date.get(Calendar.MINUTE);
		int hour = date.get(Calendar.HOUR_OF_DAY);
		
		
		return String.format("0 %d %d ? * MON-FRI *", min, hour);
	}
	
	public static String weekly(Calendar date) {
		int min = date.get(Calendar.MINUTE);
		int hour = date.get(Calendar.HOUR_OF_DAY);
		String weekday = DAYS[date.get(Calendar.DAY_OF_WEEK)];
		
		
		return String.format("0 %d %d ? * %s *", min, hour, weekday);
	}

	public static String monthly(Calendar date) {
		int min = date.get(Calendar.MINUTE);
		int hour = date.get(Calendar.HOUR_OF_DAY);
		int day = date.get(Calendar.DAY_OF_MONTH);
		
		
		return String.format("0 %d %d %d * ? *", min, hour, day);
	}
	
	public static String yearly(Calendar date) {
		int min = date.get(Calendar.MINUTE);
		int hour = date.get(Calendar.HOUR_OF_DAY);
		int day = date.get(Calendar.DAY_OF_MONTH);
		// MONTH is zero-based, so March (2) becomes 3.
		int month = date.get(Calendar.MONTH)+1;
		
		
		return String.format("0 %d %d %d %d ? *", min, hour, day, month);
	}
}
