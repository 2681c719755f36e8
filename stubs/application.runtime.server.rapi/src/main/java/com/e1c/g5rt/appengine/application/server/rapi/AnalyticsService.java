package com.e1c.g5rt.appengine.application.server.rapi;

/** An application's analytics service. */
public interface AnalyticsService {
    String getAnalyticsId();

    void recordAnalyticsMessage(String message);

    void clearAnalyticsMessage(String analyticsId);

    String getAnalyticsSummary();

    void setAnalyticsState(AnalyticsState state);

    AnalyticsState getAnalyticsState();
}
