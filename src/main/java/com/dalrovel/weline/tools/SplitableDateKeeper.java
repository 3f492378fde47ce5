/*
 * Splits one Unix timestamp, given in seconds, into preformatted date and time strings. They are
 * computed once in the constructor and after that are only read through the getters. Each piece
 * uses SimpleDateFormat with the device's default locale and time zone, so month names and the
 * AM/PM marker follow the locale.
 */
package com.dalrovel.weline.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SplitableDateKeeper {

    private String day;
    private String month;
    private String monthNumber;
    private String year;
    private String yearShort;

    private String hours12;
    private String hours12a;
    private String hours24;
    private String minutes;
    private String seconds;

    private String time12;
    private String time24;

    /**
     * A null argument fails on unboxing when split multiplies it.
     */
    public SplitableDateKeeper(Long unixtime) {
        split(unixtime);
    }

    private void split(Long u) {
        // Converts seconds to milliseconds: with UTC as the default zone, 86400 gives day 02,
        // month number 01, year 1970 and time24 00:00.
        Date time = new Date(u * 1000);

        this.day = new SimpleDateFormat("dd").format(time);

        this.month = new SimpleDateFormat("MMMM").format(time);

        this.monthNumber = new SimpleDateFormat("MM").format(time);

        this.year = new SimpleDateFormat("yyyy").format(time);

        this.yearShort = new SimpleDateFormat("yy").format(time);

        // hh runs from 01 to 12, so 13:05 gives hours12 01, hours12a 01 PM in an English locale,
        // and hours24 13.
        this.hours12 = new SimpleDateFormat("hh").format(time);

        this.hours12a = new SimpleDateFormat("hh a").format(time);

        this.hours24 = new SimpleDateFormat("HH").format(time);

        this.minutes = new SimpleDateFormat("mm").format(time);

        this.seconds = new SimpleDateFormat("ss").format(time);

        this.time12 = new SimpleDateFormat("hh:mm a").format(time);

        this.time24 = new SimpleDateFormat("HH:mm").format(time);
    }

    public String getDay() { return day; }
    public String getMonth() { return month; }
    public String getMonthNumber() { return monthNumber; }
    public String getYear() { return year; }
    public String getYearShort() { return yearShort; }

    public String getHours12() { return hours12; }
    public String getHours12a() { return hours12a; }
    public String getHours24() { return hours24; }

    public String getMinutes() { return minutes; }
    public String getSeconds() { return seconds; }

    public String getTime12() { return time12; }
    public String getTime24() { return time24; }
}
