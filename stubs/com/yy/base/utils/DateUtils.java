// Replacement: date helper, small working version written for this module.
package com.yy.base.utils;

import java.util.Calendar;

public final class DateUtils {
    private DateUtils() {
    }

    /** Whole years since a "yyyy-MM-dd" birthday (0 when it cannot be read or lies ahead). */
    public static int getAge(String birthday) {
        int[] ymd = parse(birthday);
        if (ymd == null) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - ymd[0];
        int m = now.get(Calendar.MONTH) + 1;
        if (m < ymd[1] || (m == ymd[1] && now.get(Calendar.DAY_OF_MONTH) < ymd[2])) {
            age--;
        }
        return Math.max(0, age);
    }

    /** {year, month 1-12, day} of a "yyyy-MM-dd" (or "yyyy/MM/dd") date, or null. */
    public static int[] parse(String date) {
        if (date == null) {
            return null;
        }
        String[] p = date.trim().split("[-/.]");
        if (p.length < 3) {
            return null;
        }
        try {
            int y = Integer.parseInt(p[0]);
            int m = Integer.parseInt(p[1]);
            int d = Integer.parseInt(p[2].length() > 2 ? p[2].substring(0, 2) : p[2]);
            return m >= 1 && m <= 12 && d >= 1 && d <= 31 ? new int[]{y, m, d} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
