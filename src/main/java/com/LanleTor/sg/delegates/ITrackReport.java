package com.LanleTor.sg.delegates;

import java.util.HashMap;

/**
 * Reports one tracking event; SecondPartyReflects.r01 hands every map non-null, empty when unused.
 */
public interface ITrackReport {
    void doReport(String route, HashMap<String, Object> event, HashMap<String, Object> method,
                  HashMap<String, Object> info1, HashMap<String, Object> info2,
                  HashMap<String, Object> extra);
}
