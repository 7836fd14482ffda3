/*
 * Implements the risk SDK's report callback. doReport gathers the route and its argument maps into
 * one map, turns that into JSON text with org.json and passes the text to ChannelManager within
 * the same call. No state is kept between reports.
 */
package com.meltevia.wallet.sdk.encryption.encryption_plugin.channels;

import com.LanleTor.sg.delegates.ITrackReport;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 终端风险 SDK 的埋点上报：route 与非空的各项合成一个 JSON 字符串，经 native 通道发给 Flutter
 */
public class SecurityTrackReport implements ITrackReport {

    @Override
    public void doReport(String route, HashMap<String, Object> event, HashMap<String, Object> method,
                         HashMap<String, Object> info1, HashMap<String, Object> info2,
                         HashMap<String, Object> extra) {
        // Insertion order is kept, so route comes first and then the maps in the order of names.
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("route", route);
        String[] names = {"event", "method", "info1", "info2", "extra"};
        HashMap[] maps = {event, method, info1, info2, extra};
        // names and maps pair up by index. A map that is null or empty gets no key, so an event
        // with only event filled gives {route, event}.
        for (int i = 0; i < names.length; i++) {
            if (maps[i] != null && !maps[i].isEmpty()) {
                report.put(names[i], maps[i]);
            }
        }
        ChannelManager.sendSecurityTrackReport(new JSONObject(report).toString());
    }
}
