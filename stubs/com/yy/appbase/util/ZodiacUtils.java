// Replacement: zodiac sign helper, small working version written for this module.
package com.yy.appbase.util;

import com.yy.base.utils.DateUtils;

public final class ZodiacUtils {
    private static final String[] SIGNS = {"Capricorn", "Aquarius", "Pisces", "Aries", "Taurus", "Gemini",
            "Cancer", "Leo", "Virgo", "Libra", "Scorpio", "Sagittarius", "Capricorn"};
    /** First day of the next sign in each month. */
    private static final int[] CUTOFF = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};

    private ZodiacUtils() {
    }

    /** The western zodiac sign of a "yyyy-MM-dd" birthday, "" when it cannot be read. */
    public static String getZodiac(String birthday) {
        int[] ymd = DateUtils.parse(birthday);
        if (ymd == null) {
            return "";
        }
        int m = ymd[1];
        return ymd[2] < CUTOFF[m - 1] ? SIGNS[m - 1] : SIGNS[m];
    }
}
