package com.e1c.g5rt.server.validation.api;

/**
 * A value to validate, with the type and operation name that select the checks.
 *
 * @param <T> the value's type
 */
public final class ValidationTarget<T> {

    private final T value;
    private final Class<?> type;
    private final String name;
    private final ValidationRule rule;

    ValidationTarget(T value, Class<?> type, String name, ValidationRule rule) {
        this.value = value;
        this.type = type;
        this.name = name;
        this.rule = rule;
    }

    /** @return the value */
    public T getValue() {
        return value;
    }

    /** @return the type the checks are registered for */
    public Class<?> getType() {
        return type;
    }

    /** @return the operation name the checks are registered for */
    public String getName() {
        return name;
    }

    /** @return the rule for the whole value, or {@code null} */
    public ValidationRule getRule() {
        return rule;
    }
}
