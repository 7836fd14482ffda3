// Stand-in for the device-fingerprint risk SDK (a sign-in/risk service that can't be had here):
// one instance per process, handing out a RiskApp per app id.
package com.dx.mobile.risk;

import android.content.Context;

public class RiskSdk {
    private static RiskSdk instance;
    private final Context context;

    private RiskSdk(Context context) {
        this.context = context;
    }

    public static synchronized RiskSdk setupInstance(Context context) throws DXRiskErrorException {
        if (context == null) {
            throw new DXRiskErrorException("context is null");
        }
        if (instance == null) {
            instance = new RiskSdk(context.getApplicationContext());
        }
        return instance;
    }

    public RiskApp getRiskApp(String appId) throws DXRiskErrorException {
        if (appId == null || appId.isEmpty()) {
            throw new DXRiskErrorException("appId is empty");
        }
        return new RiskApp(appId, context.getPackageName());
    }
}
