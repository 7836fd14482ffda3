/*
 * Keeps one ITrackReport in a volatile static field. It reads as null until set, and each set
 * replaces it.
 */
package com.LanleTor.sg.delegates;

/**
 * Holds the one registered track reporter.
 */
public class TrackReportDelegate {

    private static volatile ITrackReport trackReport;

    public static ITrackReport getTrackReport() {
        return trackReport;
    }

    public static void setTrackReport(ITrackReport report) {
        trackReport = report;
    }
}
