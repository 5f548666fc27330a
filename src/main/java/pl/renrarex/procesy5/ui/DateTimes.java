/*
 * Converts between calendar fields and zero-padded "yyyy-MM-dd", "HH:mm:ss" and combined
 * "yyyy-MM-dd HH:mm:ss" strings. The format methods take one-based months, which is also what
 * parseDate reads. now passes the current Calendar fields to formatDateTime after shifting the
 * month. The parse methods write only the parts they can read into a Calendar that the caller
 * supplies, and leave its other fields as they were.
 */
package pl.renrarex.procesy5.ui;

import android.text.TextUtils;

import java.util.Calendar;

public final class DateTimes {
    public static String now() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so one is added to keep the month one-based in the text.
        return formatDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    public static String formatDate(int year, int month, int day) {
        StringBuilder stringBuilder = new StringBuilder(10);
        // A zero year prints as "0000"; any other year prints as plain decimal with no padding.
        if (year == 0) {
            stringBuilder.append("0000");
        } else {
            stringBuilder.append(year);
        }
        stringBuilder.append("-");
        // Only values up to 9 get a leading zero, so 7 becomes "07" and 12 stays "12".
        if (month <= 9) {
            stringBuilder.append("0");
        }
        stringBuilder.append(month);
        stringBuilder.append("-");
        if (day <= 9) {
            stringBuilder.append("0");
        }
        stringBuilder.append(day);
        return stringBuilder.toString();
    }

    public static String formatDateTime(int year, int month, int day, int hour, int minute, int second) {
        StringBuilder stringBuilder = new StringBuilder(18);
        if (year == 0) {
            stringBuilder.append("0000");
        } else {
            stringBuilder.append(year);
        }
        stringBuilder.append("-");
        if (month <= 9) {
            stringBuilder.append("0");
        }
        stringBuilder.append(month);
        stringBuilder.append("-");
        if (day <= 9) {
            stringBuilder.append("0");
        }
        stringBuilder.append(day);
        stringBuilder.append(" ");
        // The time parts use the same padding rule, so hour 9, minute 5 and second 0 give
        // "09:05:00".
        if (hour <= 9) {
            stringBuilder.append("0");
        }
        stringBuilder.append(hour);
        stringBuilder.append(":");
        if (minute <= 9) {
            stringBuilder.append("0");
        }
        stringBuilder.append(minute);
        stringBuilder.append(":");
        if (second <= 9) {
            stringBuilder.append("0");
        }
        stringBuilder.append(second);
        return stringBuilder.toString();
    }

    /** Applies a "yyyy-MM-dd" string to the calendar; zero or unparsable parts are skipped. */
    public static void parseDate(String text, Calendar calendar) {
        int value = 0;
        if (!TextUtils.isEmpty(text)) {
            // Parts after the third are ignored, and a missing part leaves its field untouched, so
            // text with only a year and a month keeps the calendar's day.
            String[] split = text.split("-");
            int length = split.length;
            if (length > 0) {
                try {
                    // A part that fails to parse is skipped without affecting the others. A zero
                    // part is skipped too, so the "0000" year that formatDate writes keeps the
                    // calendar's current year.
                    value = Integer.parseInt(split[0]);
                    if (value != 0) {
                        calendar.set(Calendar.YEAR, value);
                    }
                } catch (NumberFormatException e) {
                }
            }
            if (length > 1) {
                try {
                    value = Integer.parseInt(split[1]);
                    if (value != 0) {
                        // Text months are one-based and Calendar.MONTH is zero-based, so text
                        // month 3 sets the field to 2.
                        calendar.set(Calendar.MONTH, value - 1);
                    }
                } catch (NumberFormatException e) {
                }
            }
            if (length > 2) {
                try {
                    value = Integer.parseInt(split[2]);
                    if (value != 0) {
                        calendar.set(Calendar.DAY_OF_MONTH, value);
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    public static String formatTime(int hour, int minute, int second) {
        StringBuilder stringBuilder = new StringBuilder(8);
        if (hour <= 9) {
            stringBuilder.append("0");
        }
        stringBuilder.append(hour);
        stringBuilder.append(":");
        if (minute <= 9) {
            stringBuilder.append("0");
        }
        stringBuilder.append(minute);
        stringBuilder.append(":");
        if (second <= 9) {
            stringBuilder.append("0");
        }
        stringBuilder.append(second);
        return stringBuilder.toString();
    }

    /** Applies an "HH:mm:ss" string to the calendar; unparsable parts are skipped. */
    public static void parseTime(String text, Calendar calendar) {
        if (!TextUtils.isEmpty(text)) {
            // Unlike parseDate, a zero part is applied here, so "00" sets the hour to 0. Parsed
            // values go to the Calendar as they are, without a range check in this method.
            String[] split = text.split(":");
            int length = split.length;
            if (length > 0) {
                try {
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(split[0]));
                } catch (NumberFormatException e) {
                }
            }
            if (length > 1) {
                try {
                    calendar.set(Calendar.MINUTE, Integer.parseInt(split[1]));
                } catch (NumberFormatException e) {
                }
            }
            if (length > 2) {
                try {
                    calendar.set(Calendar.SECOND, Integer.parseInt(split[2]));
                } catch (NumberFormatException e) {
                }
            }
        }
    }
}
