/*
 * Lets Room store Date fields as Long milliseconds since the epoch. null maps to null in both
 * directions.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.database;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Stores Date columns as milliseconds since the epoch.
 */
public class DateConverter {

    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
