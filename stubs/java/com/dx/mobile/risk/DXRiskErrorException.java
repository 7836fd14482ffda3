// Stand-in for the device-fingerprint risk SDK (a sign-in/risk service that can't be had here).
package com.dx.mobile.risk;

public class DXRiskErrorException extends Exception {
    public DXRiskErrorException(String message) {
        super(message);
    }
}
