/*
 * Stand-in for the GameAnalytics SDK, which no registry here serves. Written from the app's
 * calls only: the severity passed with an error event.
 */
package com.gameanalytics.sdk;

public enum GAErrorSeverity {
    Error
}
