// Stand-in for the device-fingerprint risk SDK (a sign-in/risk service that can't be had here):
// the token is a SHA-256 over the app id, the package, the allowed privacy list and the params.
package com.dx.mobile.risk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class RiskApp {
    private final String appId;
    private final String packageName;
    private long allowPrivacyList;

    RiskApp(String appId, String packageName) {
        this.appId = appId;
        this.packageName = packageName;
    }

    public void setAllowPrivacyList(long allowPrivacyList) {
        this.allowPrivacyList = allowPrivacyList;
    }

    public String getToken(Map<String, String> params) throws DXRiskErrorException {
        try {
            String input = appId + "|" + packageName + "|" + allowPrivacyList + "|" + new TreeMap<>(params);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        } catch (Exception e) {
            throw new DXRiskErrorException(e.toString());
        }
    }
}
