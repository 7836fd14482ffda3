package com.meltevia.wallet.sdk.network.track.network_track_plugin.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.Logs;

import java.util.Date;
import java.util.List;

@Dao
public interface LogsDao {

    /**
     * A row whose id is already stored is skipped and gets -1 in the result.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long[] insertAll(List<Logs> logs);

    @Query("SELECT COUNT(*) FROM logs WHERE is_reported = 0 AND create_time >= :date")
    int queryUnreportedCount(Date date);

    /**
     * Up to limit unreported rows created at or after date, oldest first.
     */
    @Query("SELECT * FROM logs WHERE is_reported = 0 AND create_time >= :date ORDER BY create_time ASC LIMIT :limit")
    List<Logs> queryNotReportData(int limit, Date date);

    @Query("SELECT * FROM logs WHERE is_reported = 0 AND create_time >= :date AND data_type IN (:dataTypes) ORDER BY create_time ASC LIMIT :limit")
    List<Logs> queryNotReportDataWithDataType(int limit, Date date, List<Integer> dataTypes);

    @Query("UPDATE logs SET is_reported = :isReported WHERE id IN (:ids)")
    int updateIsReportedBatch(List<String> ids, int isReported);

    @Query("DELETE FROM logs WHERE is_reported = 1")
    int deleteAllReported();

    @Query("DELETE FROM logs WHERE is_reported = 1 AND data_type IN (:dataTypes)")
    int deleteAllReportedWithDataType(List<Integer> dataTypes);

    /**
     * Deletes rows created before date, reported or not.
     */
    @Query("DELETE FROM logs WHERE create_time < :date")
    int deleteAllExpired(Date date);
}
