/*
 * Runnable that removes rows from the log table in two independent steps. The first step deletes
 * rows already marked reported, limited to the given data types when any are given. The second
 * step deletes rows older than the expiry cutoff, across all types. Each step has its own try, so
 * a failure in one does not skip the other; each failure is logged and reported as an event.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.tasks;

import android.content.Context;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.AppDatabase;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.dao.LogsDao;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.models.ConfigModel;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.Constants;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.DateUtils;
import com.elvishew.xlog.XLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 清理任务
 * <p>
 * 负责清理数据库中的过期数据和已上报的数据。
 * <p>
 * 清理策略：
 * <ul>
 *   <li>删除已上报的数据（is_reported = 1）</li>
 *   <li>删除超过有效期的数据</li>
 * </ul>
 */
public class CleanTask implements Runnable {
    private Context context;
    /**
     * Null or empty means rows of every data type are cleaned in the first step.
     */
    private final List<Integer> dataTypes;

    /**
     * 创建清理任务
     *
     * @param context 应用上下文
     */
    public CleanTask(Context context) {
        this.context = context;
        this.dataTypes = null;
    }

    public CleanTask(Context context, List<Integer> dataTypes) {
        this.context = context;
        this.dataTypes = dataTypes;
    }

    @Override
    public void run() {
        try {
            // 获取数据有效期配置
            ConfigModel configModel = NetworkTrackManager.getInstance().getConfigModel();
            // Uses the configured dataExpire only when it is positive. Null, zero or negative
            // values fall back to Constants.DATA_EXPIRE.
            int dataExpireDays = configModel != null && configModel.getDataExpire() != null && configModel.getDataExpire() > 0 ?
                    configModel.getDataExpire() : Constants.DATA_EXPIRE;
            LogsDao dao = AppDatabase.getInstance(context).logsDao();

            // 1. 删除已上报的数据
            try {
                if(dataTypes != null && !dataTypes.isEmpty()) {
                    dao.deleteAllReportedWithDataType(dataTypes);
                } else {
                    dao.deleteAllReported();
                }
            } catch (Exception e) {
                // 清理已上报数据失败，不影响流程继续
                XLog.e(e);
                Map<String, Object> params = new HashMap<>(3);
                params.put("content", e.toString());
                NetworkTrackManager.getInstance().reportEvent("b13571", "bk_app_clean_reported_data_error_sys", params);
            }

            // 2. 删除过期的数据
            try {
                // The cutoff comes from DateUtils.getZeroDateDaysAgo(dataExpireDays) and is
                // applied without a data-type filter.
                dao.deleteAllExpired(DateUtils.getZeroDateDaysAgo(dataExpireDays));
            } catch (Exception e) {
                // 清理过期数据失败，不影响流程继续
                XLog.e(e);
                Map<String, Object> params = new HashMap<>(3);
                params.put("content", e.toString());
                NetworkTrackManager.getInstance().reportEvent("b13572", "bk_app_clean_expired_data_error_sys", params);
            }
        } catch (Exception e) {
            // Catches failures outside the two steps, such as getting the database.
            XLog.e(e);
        }
    }
}
