package com.bellenor.zhuan.wenzi.util;

import java.util.Locale;

/**
 * Times as "HH:mm:ss", the form the screens show and ffmpeg reads.
 */
public class TimeFormatter {

    /** Milliseconds as "HH:mm:ss"; hours are not wrapped, e.g. 3725000 gives "01:02:05". */
    public static String format(int ms) {
        // Negative times show as "00:00:00".
        long seconds = Math.max(0, ms) / 1000L;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /** end minus start, both "HH:mm:ss", as "HH:mm:ss"; "00:00:00" when end is not after start. */
    public static String durationBetween(String start, String end) {
        long seconds = Math.max(0, toSeconds(end) - toSeconds(start));
        // format takes int milliseconds, so spans over about 596 hours are capped. For example,
        // "00:01:30" to "00:02:00" gives "00:00:30".
        return format((int) Math.min(Integer.MAX_VALUE, seconds * 1000));
    }

    /** "HH:mm:ss" (or "mm:ss", "ss") to seconds; text that is not a time counts as 0. */
    private static long toSeconds(String time) {
        if (time == null) {
            return 0;
        }
        long seconds = 0;
        try {
            // Each part shifts the earlier ones by 60: "1:02:05" is (1*60+2)*60+5 = 3725. An empty
            // string splits to one empty part, which fails to parse and gives 0.
            for (String part : time.trim().split(":")) {
                seconds = seconds * 60 + Long.parseLong(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }
}
