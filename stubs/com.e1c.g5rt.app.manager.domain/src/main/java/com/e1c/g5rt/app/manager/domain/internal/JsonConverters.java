package com.e1c.g5rt.app.manager.domain.internal;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.utils.crypto.G5AesSivKey;
import com.fasterxml.jackson.databind.util.StdConverter;

import org.threeten.bp.ZoneId;

/**
 * Jackson converters that store the foreign value types of the model as plain strings.
 */
public final class JsonConverters {
    private JsonConverters() {
    }

    /** Writes an application id as its text form. */
    public static final class IdToText extends StdConverter<G5ApplicationId, String> {
        @Override
        public String convert(G5ApplicationId value) {
            return value.toString();
        }
    }

    /** Reads an application id from its text form. */
    public static final class TextToId extends StdConverter<String, G5ApplicationId> {
        @Override
        public G5ApplicationId convert(String value) {
            return G5ApplicationId.fromBase64String(value);
        }
    }

    /** Writes a key as its serialized string. */
    public static final class KeyToText extends StdConverter<G5AesSivKey, String> {
        @Override
        public String convert(G5AesSivKey value) {
            return value.serializeToString();
        }
    }

    /** Reads a key from its serialized string. */
    public static final class TextToKey extends StdConverter<String, G5AesSivKey> {
        @Override
        public G5AesSivKey convert(String value) {
            return G5AesSivKey.deserializeFromString(value);
        }
    }

    /** Writes a time zone as its id. */
    public static final class ZoneToText extends StdConverter<ZoneId, String> {
        @Override
        public String convert(ZoneId value) {
            return value.getId();
        }
    }

    /** Reads a time zone from its id. */
    public static final class TextToZone extends StdConverter<String, ZoneId> {
        @Override
        public ZoneId convert(String value) {
            return ZoneId.of(value);
        }
    }
}
