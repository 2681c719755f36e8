package com.e1c.g5rt.appengine.core.pult.rapi;

/** The category of an application statistics value; ENGINE holds the engine's own figures of the application. */
public enum PultStatisticsCategory {
    COMMON, INTEGRATION_BUS, ENGINE
}
