/*
 * An immutable Room row of the logs table. All nine fields are final, set only through the
 * constructor and read through getters. A change of state, such as becoming reported, is therefore
 * written with a DAO update rather than by changing an object.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * 日志记录
 * <p>
 * One log string from Flutter, kept until it has been reported and cleaned or has expired.
 */
@Entity(tableName = "logs")
public class Logs {
    /**
     * The primary key. Inserts ignore conflicts, so writing a row whose id already exists leaves
     * the stored row unchanged.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "id")
    private final String id;

    /**
     * Stored as epoch milliseconds. Queries compare it against a cutoff date to pick unreported
     * rows and to expire old ones.
     */
    @ColumnInfo(name = "create_time")
    private final Date createTime;

    /**
     * Matched against the data type lists given to the report and clean commands.
     */
    @ColumnInfo(name = "data_type")
    private final int dataType;

    @ColumnInfo(name = "content")
    private final String content;

    /**
     * 0 until the server has accepted the batch holding this row, then 1.
     */
    @ColumnInfo(name = "is_reported")
    private final Integer isReported;

    @ColumnInfo(name = "report_time")
    private final Date reportTime;

    @ColumnInfo(name = "ext1")
    private final String ext1;

    @ColumnInfo(name = "ext2")
    private final String ext2;

    @ColumnInfo(name = "ext3")
    private final String ext3;

    /**
     * Parameter names match the field names, which lets Room build rows through this constructor.
     */
    public Logs(@NonNull String id, Date createTime, int dataType, String content, Integer isReported, Date reportTime, String ext1, String ext2, String ext3) {
        this.id = id;
        this.createTime = createTime;
        this.dataType = dataType;
        this.content = content;
        this.isReported = isReported;
        this.reportTime = reportTime;
        this.ext1 = ext1;
        this.ext2 = ext2;
        this.ext3 = ext3;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public int getDataType() {
        return dataType;
    }

    public String getContent() {
        return content;
    }

    public Integer getIsReported() {
        return isReported;
    }

    public Date getReportTime() {
        return reportTime;
    }

    public String getExt1() {
        return ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public String getExt3() {
        return ext3;
    }
}
