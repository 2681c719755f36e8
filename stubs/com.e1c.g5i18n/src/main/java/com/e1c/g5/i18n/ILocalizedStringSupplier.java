package com.e1c.g5.i18n;

/** Stand-in: a message computed when it is asked for. */
@FunctionalInterface
public interface ILocalizedStringSupplier {
    /** @return the localized message */
    String get();
}
