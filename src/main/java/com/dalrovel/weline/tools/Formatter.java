package com.dalrovel.weline.tools;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.dalrovel.weline.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Texts shown for dates, counts and profile values. Dates are Unix seconds. The server's clock is
 * learnt from the profile (setServerTime): "corrected" dates are on the server's clock, getTime
 * gives the server's now. init must run before the methods that read resources.
 */
public class Formatter {
    private static Context context;
    /**
     * Server clock minus device clock, in seconds.
     */
    private static long serverOffset = 0;

    public static void init(Context c) {
        context = c;
    }

    public static void setServerTime(long serverTime) {
        serverOffset = serverTime - System.currentTimeMillis() / 1000L;
    }

    public static long getTime() {
        return System.currentTimeMillis() / 1000L + serverOffset;
    }

    public static String string(int value) {
        return String.valueOf(value);
    }

    public static String string(String value) {
        return value == null ? "" : value;
    }

    /**
     * A date on the server's clock, shown as relativeDate shows the same moment on the device.
     */
    public static String relativeDateCorrected(long date) {
        return relativeDate(date - serverOffset);
    }

    /**
     * "just now", "N minutes ago", "today at 14:05", "yesterday at 14:05", else the date and time.
     */
    public static String relativeDate(long date) {
        long millis = date * 1000L;
        long ago = System.currentTimeMillis() - millis;
        String time = DateFormat.getTimeFormat(context).format(new Date(millis));

        if (ago < DateUtils.MINUTE_IN_MILLIS) {
            return context.getString(R.string.fmt_just_now);
        } else if (ago < DateUtils.HOUR_IN_MILLIS) {
            int minutes = (int) (ago / DateUtils.MINUTE_IN_MILLIS);
            return context.getResources().getQuantityString(R.plurals.fmt_minutes_ago, minutes, minutes);
        } else if (DateUtils.isToday(millis)) {
            return context.getString(R.string.fmt_today_at, time);
        } else if (DateUtils.isToday(millis + DateUtils.DAY_IN_MILLIS)) {
            return context.getString(R.string.fmt_yesterday_at, time);
        }
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * "age, city, country" from the birthday in seconds (0 = unknown); empty parts are left out.
     */
    public static String info(long birthday, String city, String country) {
        List<String> parts = new ArrayList<String>();
        if (birthday != 0) {
            int age = age(birthday * 1000L);
            parts.add(context.getResources().getQuantityString(R.plurals.fmt_age, age, age));
        }
        if (!TextUtils.isEmpty(city)) parts.add(city);
        if (!TextUtils.isEmpty(country)) parts.add(country);
        return TextUtils.join(", ", parts);
    }

    /**
     * "age, city" from the birthday in milliseconds.
     */
    public static String info(long birthdayMillis, String city) {
        return info(birthdayMillis / 1000L, city, null);
    }

    private static int age(long birthdayMillis) {
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(birthdayMillis);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return Math.max(age, 0);
    }

    public static String author(String name, String surname) {
        return (string(name) + " " + string(surname)).trim();
    }

    public static String name(String name, String surname) {
        return author(name, surname);
    }

    public static String capitalizedString(String s) {
        s = string(s);
        return s.length() == 0 ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * 999 stays as it is, 1500 becomes "1.5K", 2000000 "2M".
     */
    public static String readableCount(int count) {
        if (count < 1000) {
            return String.valueOf(count);
        } else if (count < 1000000) {
            return context.getString(R.string.fmt_count_thousands, shortNumber(count / 1000f));
        }
        return context.getString(R.string.fmt_count_millions, shortNumber(count / 1000000f));
    }

    private static String shortNumber(float value) {
        String s = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from an hour up.
     */
    public static String getStringTime(int seconds) {
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * "sex, N cm, N kg"; the sex is left out when unknown, a zero height or weight too.
     */
    public static String bio(int growth, int weight, boolean isUnknown, boolean isMale) {
        List<String> parts = new ArrayList<String>();
        if (!isUnknown) parts.add(context.getString(isMale ? R.string.fmt_sex_male : R.string.fmt_sex_female));
        if (growth > 0) parts.add(context.getString(R.string.fmt_growth, growth));
        if (weight > 0) parts.add(context.getString(R.string.fmt_weight, weight));
        return TextUtils.join(", ", parts);
    }

    /**
     * Empty when no income is given (0 or less).
     */
    public static String income(int income) {
        return income > 0 ? context.getString(R.string.fmt_income, income) : "";
    }

    public static String auto(String model, String speed) {
        return context.getString(R.string.fmt_auto, model, speed);
    }
}
