package com.LanleTor.sg.terminalrisk;

public class BGDI {

    /**
     * Receives the device-info result the native engine delivers through TRCB.ccb.
     */
    public interface IDICallback {
        void onDIResponse(String result);
    }
}
