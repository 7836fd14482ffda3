/*
 * The Room database behind the logs table, with Date columns stored through DateConverter.
 * getInstance builds it under a class lock the first time and returns that same object on every
 * later call.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.dao.LogsDao;

/**
 * 日志数据库
 * <p>
 * One instance per process, opened on first use. Queries must run off the main thread.
 */
@Database(entities = {Logs.class}, version = 1, exportSchema = false)
@TypeConverters({DateConverter.class})
public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "network_track.db";

    private static volatile AppDatabase instance;

    public abstract LogsDao logsDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // Built from the application context, so the singleton does not keep whatever
                    // context the first caller passed.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
