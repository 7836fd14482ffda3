package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Midnight (00:00:00.000, local time) of the day that lies the given number of days before
     * today. 0 gives today's midnight.
     */
    public static Date getZeroDateDaysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
