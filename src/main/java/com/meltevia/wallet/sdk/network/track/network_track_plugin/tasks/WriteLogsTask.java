/*
 * Takes the log string from Flutter, which is a JSON array whose elements are strings each holding
 * one JSON object. Each entry becomes a Logs row with a random UUID, the current time, and the
 * object's data_type, or 0 when absent. Blank or unparsable entries are skipped. The rows are
 * inserted in one insertAll call, after which an unreported-count query runs for the last five
 * days. Any exception is logged and reported with the number of rows being inserted.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.tasks;

import android.content.Context;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.AppDatabase;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.Logs;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.dao.LogsDao;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.ArrayUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.DateUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GsonUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.StringUtils;
import com.elvishew.xlog.XLog;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 日志写入任务
 * <p>
 * 负责将从 Flutter 端收集的日志数据解析并写入 Room 数据库。
 * 支持批量插入操作。
 * <p>
 * 处理流程：
 * <ol>
 *   <li>解析 JSON 数据</li>
 *   <li>创建 Logs 实体对象</li>
 *   <li>批量插入到数据库</li>
 *   <li>查询近期未上报数据数量</li>
 * </ol>
 */
public class WriteLogsTask implements Runnable {
    private final Context context;
    /**
     * The outer array holds strings, not objects, for example ["{\"data_type\":2}"].
     */
    private final String logs;

    /**
     * 创建日志写入任务
     *
     * @param context 应用上下文
     * @param logs    要写入的日志数据（JSON 数组字符串）
     */
    public WriteLogsTask(Context context, String logs) {
        this.context = context;
        this.logs = logs;
    }

    @Override
    public void run() {
        // Stays 0 until the rows are built, then holds their count, which is sent with the failure
        // event.
        Integer index = 0;
        try {
            // A blank string ends the task without touching the database.
            if (StringUtils.isBlank(logs)) {
                return;
            }
            // Logs the full incoming text at debug level.
            XLog.d("收到来自Flutter的日志上报：" + logs);
            // 解析 JSON 数组
            List<String> jsonList = GsonUtils.fromJson(logs, new TypeToken<List<String>>() {
            }.getType());

            // A parsed array that is null or empty ends the task.
            if (jsonList == null || jsonList.isEmpty()) {
                return;
            }

            // 转换为 Logs 实体对象列表
            List<Logs> logsList = new ArrayList<>();
            for (String json : jsonList) {
                if (StringUtils.isNotBlank(json)) {
                    Logs logEntry;
                    try {
                        // Throws for text that is not a JSON object, and that entry is dropped.
                        // "abc" is skipped, while "{}" is kept with data_type 0.
                        JSONObject jsonObject = new JSONObject(json);
                        // 创建日志记录
                        logEntry = new Logs(
                                UUID.randomUUID().toString(),
                                new Date(),
                                jsonObject.optInt("data_type", 0),
                                json,
                                index,
                                null,
                                "",
                                "",
                                ""
                        );
                    } catch (Exception e) {
                        XLog.e(e);
                        logEntry = null;
                    }
                    if (logEntry != null) {
                        logsList.add(logEntry);
                    }
                }
            }

            // Nothing to insert when every entry was blank or invalid.
            if (logsList.isEmpty()) {
                return;
            }

            // 批量插入数据库
            index = logsList.size();
            LogsDao dao = AppDatabase.getInstance(context).logsDao();
            long[] insertResults = dao.insertAll(logsList);
            
            // 检查是否有插入失败的记录（返回值为 -1）
            boolean hasConflict = ArrayUtils.toLongList(insertResults).contains(-1L);

            // 查询近 5 天内未上报数据数量
            dao.queryUnreportedCount(DateUtils.getZeroDateDaysAgo(5));
        } catch (Exception e) {
            // 捕获所有异常，记录错误信息但不影响其他任务
            XLog.e(e);
            
            // 上报写入失败事件
            Map<String, Object> params = new HashMap<>(3);
            params.put("content", e.toString());
            // Holds 0 when parsing failed, or the row count when the database step failed.
            params.put("index", index);
            NetworkTrackManager.getInstance().reportEvent("b13565", "bk_app_write_to_database_error_sys", params);
        }
    }
}
