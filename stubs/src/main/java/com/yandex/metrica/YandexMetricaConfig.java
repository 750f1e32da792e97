/*
 * Stand-in for the AppMetrica client: the served one rejects the app's placeholder API key, so it
 * cannot run here. Written from the app's calls only: a configuration built from a key.
 */
package com.yandex.metrica;

public class YandexMetricaConfig {
    final String apiKey;
    final boolean logEnabled;

    private YandexMetricaConfig(Builder builder) {
        apiKey = builder.apiKey;
        logEnabled = builder.logEnabled;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        private final String apiKey;
        private boolean logEnabled;

        Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder setLogEnabled() {
            logEnabled = true;
            return this;
        }

        public Builder setReportCrashesEnabled(boolean enabled) {
            return this;
        }

        public Builder setTrackLocationEnabled(boolean enabled) {
            return this;
        }

        public Builder setCollectInstalledApps(boolean enabled) {
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(this);
        }
    }
}
