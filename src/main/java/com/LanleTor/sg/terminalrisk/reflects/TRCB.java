/*
 * Queues DI callbacks and answers all of them at once: ccb hands the same result to each
 * registered callback while holding the class lock, then clears the list, so each registration is
 * answered at most once.
 */
package com.LanleTor.sg.terminalrisk.reflects;

import com.LanleTor.sg.terminalrisk.BGDI;

import java.util.ArrayList;

public class TRCB {

    private static ArrayList<BGDI.IDICallback> mCallbacks = new ArrayList<>();

    public static void scb(BGDI.IDICallback callback) {
        if (callback != null) {
            synchronized (TRCB.class) {
                mCallbacks.add(callback);
            }
        }
    }

    public static void ccb(String result) {
        synchronized (TRCB.class) {
            if (!mCallbacks.isEmpty()) {
                for (BGDI.IDICallback cb : mCallbacks) {
                     cb.onDIResponse(result);
                }
                mCallbacks.clear();
            }
        }
    }
}
