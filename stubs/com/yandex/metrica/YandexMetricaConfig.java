/*
 * Stand-in for Yandex Metrica's YandexMetricaConfig (an analytics service): holds the API key and
 * whether events are logged.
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

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(this);
        }
    }
}
