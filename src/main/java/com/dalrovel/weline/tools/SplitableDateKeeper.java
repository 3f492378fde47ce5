package com.dalrovel.weline.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Splits a Unix time in seconds into preformatted strings in the default locale and time zone, all
 * computed once in the constructor.
 */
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

    public SplitableDateKeeper(Long unixtime) {
        split(unixtime);
    }

    private void split(Long u) {
        // Seconds become milliseconds; for example 1000 becomes 1000000 ms, 16 minutes 40 seconds
        // after the epoch, and a null argument throws on unboxing.
        Date time = new Date((long) u * 1000);

        SimpleDateFormat dF = new SimpleDateFormat("dd");
        StringBuilder dFB = new StringBuilder( dF.format(time));
        this.day = dFB.toString();

        // MMMM gives the full month name in the default locale, MM its two-digit number.
        SimpleDateFormat dF_m = new SimpleDateFormat("MMMM");
        StringBuilder dFB_m = new StringBuilder( dF_m.format(time));
        this.month = dFB_m.toString();

        SimpleDateFormat dF_m_n = new SimpleDateFormat("MM");
        StringBuilder dFB_m_n = new StringBuilder( dF_m_n.format(time));
        this.monthNumber = dFB_m_n.toString();

        SimpleDateFormat dF_y = new SimpleDateFormat("yyyy");
        StringBuilder dFB_y = new StringBuilder( dF_y.format(time));
        this.year = dFB_y.toString();

        SimpleDateFormat dF_y_s = new SimpleDateFormat("yy");
        StringBuilder dFB_y_s = new StringBuilder( dF_y_s.format(time));
        this.yearShort = dFB_y_s.toString();

        // hours12 holds hh without a marker, in the range 01 to 12.
        SimpleDateFormat dF_h12a = new SimpleDateFormat("hh");
        StringBuilder dFB_h12a = new StringBuilder( dF_h12a.format(time));
        this.hours12 = dFB_h12a.toString();

        // hours12a holds hh a, for example 03 PM.
        SimpleDateFormat dF_h12 = new SimpleDateFormat("hh a");
        StringBuilder dFB_h12 = new StringBuilder( dF_h12.format(time));
        this.hours12a = dFB_h12.toString();

        SimpleDateFormat dF_h = new SimpleDateFormat("HH");
        StringBuilder dFB_h = new StringBuilder( dF_h.format(time));
        this.hours24 = dFB_h.toString();

        SimpleDateFormat dF_mn = new SimpleDateFormat("mm");
        StringBuilder dFB_mn = new StringBuilder( dF_mn.format(time));
        this.minutes = dFB_mn.toString();

        SimpleDateFormat dF_s = new SimpleDateFormat("ss");
        StringBuilder dFB_s = new StringBuilder( dF_s.format(time));
        this.seconds = dFB_s.toString();

        SimpleDateFormat dF_t_12 = new SimpleDateFormat("hh:mm a");
        StringBuilder dFB_t_12 = new StringBuilder( dF_t_12.format(time));
        this.time12 = dFB_t_12.toString();

        // time24 is HH:mm; for 15:07 time12 gives 03:07 PM.
        SimpleDateFormat dF_t_24 = new SimpleDateFormat("HH:mm");
        StringBuilder dFB_t_24 = new StringBuilder( dF_t_24.format(time));
        this.time24 = dFB_t_24.toString();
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
