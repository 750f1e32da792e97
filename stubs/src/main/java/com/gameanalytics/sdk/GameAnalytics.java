/*
 * Stand-in for the GameAnalytics SDK, which no registry here serves. Written from the app's
 * calls only: it keeps the configuration and session state it is given and sends nothing.
 */
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

public class GameAnalytics {
    private static final String TAG = "GameAnalytics";

    private static boolean infoLog;
    private static boolean manualSessionHandling;
    private static String build;
    private static String userId;
    private static boolean sessionStarted;

    public static void setEnabledInfoLog(boolean enabled) {
        infoLog = enabled;
    }

    public static void setEnabledVerboseLog(boolean enabled) {
    }

    public static void configureBuild(String buildName) {
        build = buildName;
    }

    public static void configureUserId(String id) {
        userId = id;
    }

    public static void setEnabledManualSessionHandling(boolean enabled) {
        manualSessionHandling = enabled;
    }

    public static void initializeWithGameKey(Activity activity, String gameKey, String secretKey) {
        if (infoLog) Log.i(TAG, "initialized, build " + build + ", user " + userId);
    }

    public static void startSession() {
        if (manualSessionHandling) sessionStarted = true;
    }

    public static void endSession() {
        if (manualSessionHandling) sessionStarted = false;
    }

    public static void addErrorEventWithSeverity(GAErrorSeverity severity, String message) {
        Log.e(TAG, severity + ": " + message);
    }
}
