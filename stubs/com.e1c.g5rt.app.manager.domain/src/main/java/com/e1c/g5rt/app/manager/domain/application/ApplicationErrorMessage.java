package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.internal.JsonConverters;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * The failure message that an operation left for an application.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE)
public final class ApplicationErrorMessage {
    @JsonSerialize(converter = JsonConverters.IdToText.class)
    @JsonDeserialize(converter = JsonConverters.TextToId.class)
    private G5ApplicationId applicationId;
    private String message;

    private ApplicationErrorMessage() {
    }

    /** Captures the localized message of {@code exception}, or its class name when it has none. */
    public static ApplicationErrorMessage fromLocalizedException(G5ApplicationId applicationId, Throwable exception) {
        ApplicationErrorMessage result = new ApplicationErrorMessage();
        result.applicationId = applicationId;
        String text = exception == null ? null : exception.getLocalizedMessage();
        result.message = text != null ? text : exception == null ? "" : exception.getClass().getName();
        return result;
    }

    @Override
    public String toString() {
        return message;
    }
}
