package com.almefen.to.text.util;

import java.util.Locale;

/** Time labels "HH:mm:ss": shown on the players and passed to ffmpeg -ss / -t. */
public final class TimeFormatter {

    public static String formatTime(int ms) {
        int s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** The span between two labels, as a label. */
    public static String formatRange(String start, String end) {
        return formatTime(toMs(end) - toMs(start));
    }

    private static int toMs(String label) {
        String[] p = label.split(":");
        return (Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2])) * 1000;
    }
}
