package com.e1c.g5rt.app.manager.domain.application.read;

/**
 * The HTTP publication of an application: the web application's state and its session count.
 */
public record HttpApplicationInfo(String webApplicationState, int sessionCount) {

    public static HttpApplicationInfo create(String webApplicationState, int sessionCount) {
        return new HttpApplicationInfo(webApplicationState, sessionCount);
    }
}
