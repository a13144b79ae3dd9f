/*
 * Wraps one Date, renders it as text in several fixed patterns, parses two of them back, and
 * orders instances by their instant. Every method builds its own SimpleDateFormat, so no formatter
 * is shared between calls. All patterns except the UTC stamp use the default time zone.
 */
package org.jalsazo.android.xl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CommonTime {
    /**
     * Every constructor and both parsers below overwrite this initial value.
     */
    private Date mDate = new Date();

    public CommonTime() {
        this.mDate = new Date();
    }

    public CommonTime(long timeStamp) {
        this.mDate = new Date(timeStamp);
    }

    public String time() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        return formatter.format(mDate);
    }

    public String timeShort() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        return formatter.format(mDate);
    }

    public String date() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(mDate);
    }

    public String dateAndTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(mDate);
    }

    public String dateAndTimeShort() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return formatter.format(mDate);
    }

    /**
     * Always rendered in UTC, so the epoch gives 19700101T00:00:00 whatever the default zone is.
     */
    public String utcStamp() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(mDate);
    }

    /**
     * Any parse failure, null input included, yields the epoch instead of an exception.
     */
    public static CommonTime timeFromUtcStamp(String utcStamp) {
        CommonTime time = new CommonTime();
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            time.mDate = simpleDateFormat.parse(utcStamp);
        } catch (Throwable t) {
            time.mDate = new Date(0);
        }
        return time;
    }

    @Override
    public String toString() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return formatter.format(mDate);
    }

    /**
     * Reads the toString pattern in the default zone. Milliseconds are lost, so a time of
     * 12:00:00.750 comes back as 12:00:00.000. Bad input gives the epoch.
     */
    public static CommonTime valueOf(String date) {
        CommonTime time = new CommonTime();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            time.mDate = formatter.parse(date);
        } catch (Throwable t) {
            time.mDate = new Date(0);
        }
        return time;
    }

    /**
     * Orders by instant; a null argument throws NullPointerException.
     */
    public int compareTo(CommonTime comparedTime) {
        return mDate.compareTo(comparedTime.mDate);
    }
}
