package com.telnerix.lagureggaeskaoffline;

/** Formats a track time in milliseconds as "m:ss" (minutes are not wrapped into hours). */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative times show as 0:00. Sub-second rest is dropped, e.g. 125999 ms gives 125 s,
        // shown as "2:05".
        int seconds = Math.max(millis, 0) / 1000;
        int rest = seconds % 60;
        return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
    }
}
