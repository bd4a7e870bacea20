/*
 * Static helpers format the current time, measure the seconds between two timestamps and turn a
 * string of digits into a short version code. `tranceVersion` reads the first ten digits as five
 * two-digit pairs and shifts each pair down by 30. `judgeTimeDivide` packs the seconds elapsed
 * since a fixed start time into four little-endian bytes. The class keeps no state, and each
 * method builds its own formatter.
 */
package com.plugin.jdblePlugin.datadeal;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateHelp {

    /**
     * Gives the local time with milliseconds, for example "14:08:25.123".
     */
    public static String getCurrentTimeByTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
        String strDate = formatter.format(new Date());
        return strDate;
    }


    /**
     * Returns null unless the input is non-empty, all digits and at least 12 characters long. Only
     * the first ten digits are read, as five pairs. A pair below 30 becomes 0 and any other pair
     * has 30 subtracted. The results are joined without padding, so "303132333435" gives "01234",
     * while a pair of 45 adds "15" and makes the code longer.
     */
    public static String tranceVersion(String versionarr) {
        String verinfo = null;
        if (!TextUtils.isEmpty(versionarr) && isNumeric(versionarr) && versionarr.length() >= 12) {
            StringBuffer versSB = new StringBuffer();
            char[] characters = versionarr.toCharArray();
            versSB.append(characters[0]);
            versSB.append(characters[1]);
            // The `isNumeric` check above guarantees two ASCII digits here, so `parseInt` gets a
            // value from 00 to 99.
            int version1 = Integer.parseInt(versSB.toString());
            if (version1 >= 30) {
                version1 = version1 - 30;
            } else {
                version1 = 0;
            }
            versSB.setLength(0);

            versSB.append(characters[2]);
            versSB.append(characters[3]);
            int version2 = Integer.parseInt(versSB.toString());
            if (version2 >= 30) {
                version2 = version2 - 30;
            } else {
                version2 = 0;
            }
            versSB.setLength(0);

            versSB.append(characters[4]);
            versSB.append(characters[5]);
            int version3 = Integer.parseInt(versSB.toString());
            if (version3 >= 30) {
                version3 = version3 - 30;
            } else {
                version3 = 0;
            }
            versSB.setLength(0);

            versSB.append(characters[6]);
            versSB.append(characters[7]);
            int version4 = Integer.parseInt(versSB.toString());
            if (version4 >= 30) {
                version4 = version4 - 30;
            } else {
                version4 = 0;
            }
            versSB.setLength(0);

            versSB.append(characters[8]);
            versSB.append(characters[9]);
            int version5 = Integer.parseInt(versSB.toString());
            if (version5 >= 30) {
                version5 = version5 - 30;
            } else {
                version5 = 0;
            }
            versSB.setLength(0);

            versSB.append(version1);
            versSB.append(version2);
            versSB.append(version3);
            versSB.append(version4);
            versSB.append(version5);

            verinfo = versSB.toString();
        }
        return verinfo;
    }

    /**
     * The pattern "[0-9]*" also matches the empty string, so "" counts as numeric. Only ASCII
     * digits pass.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    /**
     * True for any string that starts with "197" or equals one of the six listed values. Null or
     * empty input gives false.
     */
    public static boolean isLowVersion(String versions) {
        if (versions != null && versions.length() > 0) {
            if (versions.startsWith("197") || versions.equals("19800") || versions.equals("19801") || versions.equals("19802")
                    || versions.equals("19900") || versions.equals("02000") || versions.equals("01990")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 计算时间差
     *
     * @param startTime 2017-02-05 14:08:25
     */
    public static long getTimeDistance(String startTime, String endTime) {
        // Both strings must match "yyyy-MM-dd HH:mm:ss". For example, "2017-02-05 14:08:25" to
        // "2017-02-05 14:10:00" gives 95. If the end comes before the start the result is
        // negative. A parse failure returns 0, which looks the same as equal times.
        long timeDistance = 0;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d1 = dateFormat.parse(startTime);
            Date d2 = dateFormat.parse(endTime);
            timeDistance = (d2.getTime() - d1.getTime()) / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeDistance;

    }

    /**
     * Seconds since 2017-01-01 00:00:00 as four bytes, lowest byte first.
     */
    public static byte[] judgeTimeDivide() {
        // The reference date is parsed in the default time zone, so the count starts at local
        // midnight. The division truncates milliseconds to whole seconds.
        long timeDisLong1 = 0;
        DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            java.util.Date d1 = dateFormat1.parse("2017-01-01 00:00:00");
            timeDisLong1 = new java.util.Date().getTime() - d1.getTime();
            if (timeDisLong1 != 0) {
                timeDisLong1 = timeDisLong1 / 1000;//秒
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Only the low 32 bits of the seconds survive. For example, 0x01020304 becomes {0x04,
        // 0x03, 0x02, 0x01}.
        byte[] timeBs = new byte[4];
        byte bHigh1 = (byte) (timeDisLong1 >> 24);
        byte bLow1 = (byte) (timeDisLong1 >> 16);
        byte bHigh2 = (byte) (timeDisLong1 >> 8);
        byte bLow2 = (byte) (timeDisLong1 >> 0);
        timeBs[0] = bLow2;
        timeBs[1] = bHigh2;
        timeBs[2] = bLow1;
        timeBs[3] = bHigh1;
        return timeBs;
    }
}
