/*
 * Stand-in for the AppMetrica client (see YandexMetricaConfig). It keeps the activation and the
 * per-key reporters' session state, logs crashes it is handed and sends nothing.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class YandexMetrica {
    private static final String TAG = "AppMetrica";
    private static final Map<String, IReporter> reporters = new HashMap<>();
    private static YandexMetricaConfig activeConfig;

    public static void activate(Context context, YandexMetricaConfig config) {
        activeConfig = config;
    }

    /**
     * Empty here, unlike AppMetrica, which tracks activity sessions automatically after this call.
     */
    public static void enableActivityAutoTracking(Application application) {
    }

    /**
     * Only logs here, whereas AppMetrica reports the crash to its service.
     */
    public static void reportUnhandledException(Throwable exception) {
        Log.e(TAG, "unhandled exception", exception);
    }

    public static synchronized IReporter getReporter(Context context, final String apiKey) {
        IReporter reporter = reporters.get(apiKey);
        if (reporter == null) {
            reporter = new IReporter() {
                private boolean active;

                @Override
                public void onResumeSession() {
                    active = true;
                    if (activeConfig != null && activeConfig.logEnabled) Log.i(TAG, "session resumed");
                }

                @Override
                public void onPauseSession() {
                    active = false;
                }
            };
            reporters.put(apiKey, reporter);
        }
        return reporter;
    }
}
