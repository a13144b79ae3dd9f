/*
 * Wraps one Date and formats it in fixed patterns, using the default time zone except for the UTC
 * stamp. timeFromUtcStamp parses what utcStamp writes and valueOf parses what toString writes;
 * both return epoch zero when parsing fails, so callers never get null back.
 */
package org.jalsazo.android.talk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CommonTime {
	private Date mDate;
	
	public CommonTime() {
		mDate = new Date();
	}
	
	public CommonTime(long time) {
		mDate = new Date(time);
	}

	public String time() {
		SimpleDateFormat s = new SimpleDateFormat("HH:mm:ss");
		return s.format(mDate);
	}

	public String timeShort() {
		SimpleDateFormat s = new SimpleDateFormat("HH:mm");
		return s.format(mDate);
	}
	
	public String date() {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
		return s.format(mDate);
	}
	
	public String dateAndTime() {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return s.format(mDate);
	}
	
	/**
	 * Month names come from the default locale, so this text differs between languages.
	 */
	public String dateAndTimeShort() {
		SimpleDateFormat s = new SimpleDateFormat("MMM dd, HH:mm");
		return s.format(mDate);
	}
	
	/**
	 * Example: epoch zero gives "19700101T00:00:00" in any device zone.
	 */
	public String utcStamp() {
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
		s.setTimeZone(TimeZone.getTimeZone("UTC"));
		return s.format(mDate);
	}
	
	public static CommonTime timeFromUtcStamp(String str) {
		CommonTime tm = new CommonTime();
		try {
			SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
			s.setTimeZone(TimeZone.getTimeZone("UTC"));
			tm.mDate = s.parse(str);
		}
		catch (Throwable e) {
			tm.mDate = new Date(0);
		}
		return tm;
	}
	
	public String toString() {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return s.format(mDate);
	}
	
	public static CommonTime valueOf(String str) {
		CommonTime tm = new CommonTime();
		try {
			SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			tm.mDate = s.parse(str);
		}
		catch (Throwable e) {
			tm.mDate = new Date(0);
		}
		return tm;
	}
	
	/**
	 * Follows Date ordering: negative, zero or positive as this time is before, equal to or after
	 * the other.
	 */
	public int compareTo(CommonTime time) {
		return mDate.compareTo(time.mDate);
	}
	
}
