/*
 * Formats playback times as minutes and seconds. Minutes run past 59, so one hour shows as 60:00.
 */
package com.velsatix.shaniatwainsongs;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Formats milliseconds as "m:ss"; 65000 gives "1:05".
     */
    static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
