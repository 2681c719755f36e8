package com.e1c.g5rt.appengine.core.pult.rapi;

/** The category of an application statistics value. */
public enum PultStatisticsCategory {
    COMMON, INTEGRATION_BUS
}
