package com.e1c.g5rt.app.manager.domain.application;

/**
 * The primary and secondary authentication settings of an application.
 */
public record ApplicationAuthSettings(String primary, String secondary) {
}
