package com.e1c.chassis.gears.base;

/** State and argument checks. */
public final class GearsPreconditions {
    private GearsPreconditions() {
    }

    /** @throws IllegalStateException with the message if the expression is false */
    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    /** @throws IllegalArgumentException with the message if the expression is false */
    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
