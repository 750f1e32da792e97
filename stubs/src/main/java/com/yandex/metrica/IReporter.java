/*
 * Stand-in for the AppMetrica client (see YandexMetricaConfig): the reporter whose session the
 * app resumes and pauses.
 */
package com.yandex.metrica;

public interface IReporter {
    void onResumeSession();

    void onPauseSession();
}
