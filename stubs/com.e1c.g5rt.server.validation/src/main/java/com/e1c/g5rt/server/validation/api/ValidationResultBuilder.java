package com.e1c.g5rt.server.validation.api;

/**
 * Builds a {@link ValidationTarget}.
 *
 * @param <T> the value's type
 */
public final class ValidationResultBuilder<T> {

    private final T value;
    private Class<?> type;
    private String name;
    private ValidationRule rule;

    private ValidationResultBuilder(T value) {
        this.value = value;
    }

    /**
     * @param value the value to validate
     * @return a builder for it
     */
    public static <T> ValidationResultBuilder<T> of(T value) {
        return new ValidationResultBuilder<>(value);
    }

    /**
     * @param type the type the checks are registered for
     * @return this builder
     */
    public ValidationResultBuilder<T> type(Class<?> type) {
        this.type = type;
        return this;
    }

    /**
     * @param name the operation name the checks are registered for
     * @return this builder
     */
    public ValidationResultBuilder<T> name(String name) {
        this.name = name;
        return this;
    }

    /**
     * @param rule the rule for the whole value
     * @return this builder
     */
    public ValidationResultBuilder<T> rule(ValidationRule rule) {
        this.rule = rule;
        return this;
    }

    /** @return the target; its type defaults to the value's class */
    public ValidationTarget<T> build() {
        return new ValidationTarget<>(value, type != null || value == null ? type : value.getClass(), name, rule);
    }
}
