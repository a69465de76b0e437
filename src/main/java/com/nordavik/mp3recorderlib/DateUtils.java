/*
 * Formats a duration in milliseconds as minutes and seconds with prime and double-prime marks,
 * dropping whole hours.
 */
package com.nordavik.mp3recorderlib;

import android.annotation.SuppressLint;

class DateUtils {

    @SuppressLint("DefaultLocale")
    public static String toTime(int time) {
        time /= 1000;
        int minute = time / 60;
        int second = time % 60;
        // hours are not shown, only the minutes within the hour
        if (minute >= 60) {
            minute %= 60;
        }
        if (minute > 0) {
            // Example: 3725000 ms gives 3725 s, minute 62 reduced to 2, second 5, so "2′5\"".
            return String.format("%d′%d\"", minute, second);
        } else {
            return String.format("%d\"", second);
        }
    }
}
