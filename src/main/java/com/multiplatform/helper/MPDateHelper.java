/*
 * Parses a Gregorian date string strictly in UTC and converts it to a Solar Hijri year, month and
 * day by counting days, then formats the result into persian_date. An instance is only a carrier
 * for that string.
 */
package com.multiplatform.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

// Gregorian (miladi) dates to Solar Hijri (shamsi) dates
public class MPDateHelper {
    /**
     * Stays "" for null input or text that fits neither pattern.
     */
    public String persian_date = "";

    /**
     * February holds 28 days here; gregorian_to_jalali adds the leap day on its own.
     */
    private static final int[] g_days_in_month = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * The last month is listed with 29 days, but the month loop never subtracts it, so a 30th day
     * in a leap year still lands in month 12.
     */
    private static final int[] j_days_in_month = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};

    //====================================================================================================================================
    // "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" to persian_date "yyyy/MM/dd"; persian_date stays "" when the text is no date
    public static MPDateHelper miladi_to_shamsi(String miladi) {
        MPDateHelper result = new MPDateHelper();
        if (miladi == null) {
            return result;
        }
        // The full pattern is tried first. Lenient parsing is off, so out-of-range fields such as
        // month 13 make parse fail and return null.
        Calendar calendar = parse(miladi.trim(), "yyyy-MM-dd HH:mm:ss");
        if (calendar == null) {
            calendar = parse(miladi.trim(), "yyyy-MM-dd");
        }
        if (calendar == null) {
            return result;
        }
        int[] jalali = gregorian_to_jalali(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        result.persian_date = String.format(Locale.US, "%04d/%02d/%02d", jalali[0], jalali[1], jalali[2]);
        return result;
    }

    private static Calendar parse(String text, String pattern) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            // Both the format and the calendar use UTC, so the fields read back equal those in the
            // text with no zone shift.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            calendar.setTime(format.parse(text));
            return calendar;
        } catch (Exception e) {
            return null;
        }
    }

    //====================================================================================================================================
    // days since 1600-03-01 of the Gregorian date, then counted off in the 33-year cycles of the Solar Hijri calendar from 979
    private static int[] gregorian_to_jalali(int g_y, int g_m, int g_d) {
        int gy = g_y - 1600;
        int gm = g_m - 1;
        int gd = g_d - 1;

        // Days from the start of 1600 to the start of year g_y; 1600 is leap, so the leap days of
        // the earlier years are (gy+3)/4 minus (gy+99)/100 plus (gy+399)/400. For g_y 1601 that is
        // 365+1-1+1 = 366.
        long g_day_no = 365L * gy + (gy + 3) / 4 - (gy + 99) / 100 + (gy + 399) / 400;
        for (int i = 0; i < gm; i++) {
            g_day_no += g_days_in_month[i];
        }
        // The leap day counts only for dates after February of a leap year.
        if (gm > 1 && ((g_y % 4 == 0 && g_y % 100 != 0) || g_y % 400 == 0)) {
            g_day_no++;
        }
        g_day_no += gd;

        // 79 is the gap in this count between the start of 1600 and the first day of year 979.
        long j_day_no = g_day_no - 79;
        // A 33-year cycle has 33*365+8 = 12053 days.
        long j_np = j_day_no / 12053;
        j_day_no %= 12053;

        // Each 4-year group within the cycle has 4*365+1 = 1461 days.
        long jy = 979 + 33 * j_np + 4 * (j_day_no / 1461);
        j_day_no %= 1461;
        // In this scheme a group's first year has 366 days and the rest have 365: for day 730,
        // (729)/365 adds one year and leaves day 364, the last day of the group's second year.
        if (j_day_no >= 366) {
            jy += (j_day_no - 1) / 365;
            j_day_no = (j_day_no - 1) % 365;
        }

        int i = 0;
        // Six months of 31 days, then five of 30; whatever remains falls in month 12. Day 186
        // passes six months of 31 and gives month 7, day 1.
        for (; i < 11 && j_day_no >= j_days_in_month[i]; i++) {
            j_day_no -= j_days_in_month[i];
        }
        return new int[]{(int) jy, i + 1, (int) j_day_no + 1};
    }
    //====================================================================================================================================
}
