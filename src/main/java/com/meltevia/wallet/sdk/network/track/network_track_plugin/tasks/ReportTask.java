/*
 * Runnable that drains unreported, unexpired log rows in batches. Each row's JSON content is
 * parsed into a map, and the maps are joined into one JSON array. Per the config, the array is
 * gzipped and then AES-encrypted to Base64, and it is sent with HttpManager.reportLogs. After a
 * successful send, the batch's rows are marked reported and the loop queries again, pausing two
 * seconds between batches. Once the config check passes, every exit except an uncaught exception
 * queues a CleanTask on the serial executor. That task is built without data types, so it cleans
 * rows of every type.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.tasks;

import android.content.Context;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.AppDatabase;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.Logs;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.dao.LogsDao;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.http.HttpManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.models.ConfigModel;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.thread.ThreadPoolManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.AesUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.Constants;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.DateUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GsonUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GzipUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.StringUtils;
import com.elvishew.xlog.XLog;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上报任务
 * <p>
 * 负责从数据库读取未上报的日志数据，处理后通过 HTTP 上报到服务器。
 * 采用分批处理方式。
 * <p>
 * 上报流程：
 * <ol>
 *   <li>获取配置信息</li>
 *   <li>分批读取未上报的数据</li>
 *   <li>解析 JSON 并根据配置进行压缩和加密</li>
 *   <li>通过 HTTP 上报</li>
 *   <li>更新数据库中的上报状态</li>
 *   <li>清理已上报和过期的数据</li>
 * </ol>
 */
public class ReportTask implements Runnable {
    private final Context context;
    /**
     * When non-empty, only rows of these data types are queried. Cleanup still covers all types.
     */
    private final List<Integer> dataTypes;

    /**
     * 创建上报任务
     *
     * @param context 应用上下文
     */
    public ReportTask(Context context) {
        this.context = context;
        this.dataTypes = null;
    }

    public ReportTask(Context context, List<Integer> dataTypes) {
        this.context = context;
        this.dataTypes = dataTypes;
    }

    @Override
    public void run() {
        try {
            // 获取配置信息
            ConfigModel configModel = NetworkTrackManager.getInstance().getConfigModel();
            // Without a config nothing is sent and no cleanup is queued.
            if (configModel == null) {
                return;
            }

            // Takes the configured count only when it is positive; otherwise uses
            // Constants.REPORT_MAX_SIZE_ONE_TIME.
            int batchSize = configModel.getReportCountOneTime() != null && configModel.getReportCountOneTime() > 0 ?
                    configModel.getReportCountOneTime() : Constants.REPORT_MAX_SIZE_ONE_TIME;

            // Rows older than this cutoff are left out of the query, using the same expiry rule as
            // CleanTask.
            Date expiryDate = DateUtils.getZeroDateDaysAgo(configModel.getDataExpire() != null && configModel.getDataExpire() > 0 ? configModel.getDataExpire() : Constants.DATA_EXPIRE);

            LogsDao dao = AppDatabase.getInstance(context).logsDao();

            // 分批处理数据，直到所有数据处理完成
            int i = 0;
            // The loop moves forward only because each sent batch is marked reported. Rows with
            // blank or unparsable content are never marked, so they keep reappearing until they
            // expire or a batch made up only of such rows ends the run.
            while (true) {
                List<Logs> batch;
                if(dataTypes != null && !dataTypes.isEmpty()) {
                    batch = dao.queryNotReportDataWithDataType(batchSize, expiryDate, dataTypes);
                } else {
                    batch = dao.queryNotReportData(batchSize, expiryDate);
                }

                if (batch == null || batch.isEmpty()) {
                    break;
                }

                // 分批之间添加延迟
                if (i >= 1) {
                    try {
                        // Runs before every batch after the first, because i counts the batches
                        // already started.
                        Thread.sleep(2000L);
                    } catch (Exception e) {
                        // 只记录不抛出异常
                        XLog.e(e);
                    }
                }
                i++;

                // 处理当前批次数据
                List<Map<String, Object>> logsList = new ArrayList<>();
                List<String> logsIds = new ArrayList<>();
                for (Logs logs : batch) {
                    String json = logs.getContent();
                    try {
                        if (StringUtils.isNotBlank(json)) {
                            // Each row's content must be a JSON object. A row that fails to parse
                            // is left out of both the payload and the id list.
                            Map<String, Object> logMap = GsonUtils.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
                            logsList.add(logMap);
                            logsIds.add(logs.getId());
                        }
                    } catch (Exception e) {
                        // JSON 解析失败，跳过该条数据
                        XLog.e(e);
                    }
                }

                // 如果没有有效数据，删除所有已上报和过期的数据
                if (logsList.isEmpty()) {
                    // Every row in the batch was blank or unparsable, so nothing is sent.
                    ThreadPoolManager.executeSerialTask(new CleanTask(context));
                    return;
                }

                // 将日志列表转换为 JSON 数组字符串
                String logs = GsonUtils.toJson(logsList);

                // Two parsed rows give a payload like [{...},{...}].
                if (StringUtils.isBlank(logs)) {
                    // JSON 转换失败，删除所有已上报和过期的数据
                    ThreadPoolManager.executeSerialTask(new CleanTask(context));
                    return;
                }

                // 应用压缩（根据配置）
                if (configModel.compressStatusOpen()) {
                    // Compression comes before encryption, so the receiver must decrypt first and
                    // then decompress. A null or 1 compressStatus counts as on.
                    logs = GzipUtils.compress(logs);
                    if (StringUtils.isBlank(logs)) {
                        // 压缩失败，删除所有已上报和过期的数据
                        ThreadPoolManager.executeSerialTask(new CleanTask(context));
                        return;
                    }
                }

                // 应用加密（根据配置）
                if (configModel.encryptStatusOpen()) {
                    // 获取加密密钥
                    String encryptKey = configModel.getEncryptKey();
                    if (StringUtils.isBlank(encryptKey)) {
                        Map<String, Object> params = new HashMap<>(3);
                        params.put("content", "empty");
                        NetworkTrackManager.getInstance().reportEvent("b13576", "bk_app_get_encryption_key_error_sys", params);
                        // Asks the manager for the key before ending the run. This batch is not
                        // sent and stays unreported for a later run.
                        NetworkTrackManager.getInstance().getEncryptKey();
                        // 密钥为空，删除所有已上报和过期的数据
                        ThreadPoolManager.executeSerialTask(new CleanTask(context));
                        return;
                    }
                    // On this path the key is never blank. A blank result means encryption failed.
                    logs = AesUtils.encryptToBase64(logs, encryptKey);
                    if (StringUtils.isBlank(logs)) {
                        // 加密失败，删除所有已上报和过期的数据
                        ThreadPoolManager.executeSerialTask(new CleanTask(context));
                        return;
                    }
                }

                // 通过 HTTP 上报数据
                if (!HttpManager.getInstance().reportLogs(logs)) {
                    // 上报失败，删除所有已上报和过期的数据
                    ThreadPoolManager.executeSerialTask(new CleanTask(context));
                    return;
                }

                // 上报成功，批量更新数据的上报状态
                if (logsIds.isEmpty()) {
                    // 没有有效的数据ID，删除所有已上报和过期的数据
                    ThreadPoolManager.executeSerialTask(new CleanTask(context));
                    return;
                }

                // A failure to mark rows is reported and ends the run, so the same rows are not
                // queried and sent again.
                try {
                    // 批量更新上报状态，将 is_reported 标记为 1
                    dao.updateIsReportedBatch(logsIds, 1);
                } catch (Exception e) {
                    // 数据库更新失败，记录错误信息
                    XLog.e(e);
                    // A fixed index of 0 is sent with the failure event.
                    Map<String, Object> params = new HashMap<>(3);
                    params.put("content", e.toString());
                    params.put("index", 0);
                    NetworkTrackManager.getInstance().reportEvent("b13570", "bk_app_mark_reported_status_error_sys", params);
                    ThreadPoolManager.executeSerialTask(new CleanTask(context));
                    return;
                }
            }
            // 所有数据处理完成，删除所有已上报和过期的数据
            ThreadPoolManager.executeSerialTask(new CleanTask(context));
        } catch (Exception e) {
            // Catches failures outside the per-step handling, such as the query. No cleanup is
            // queued on this path.
            XLog.e(e);
        }
    }
}
