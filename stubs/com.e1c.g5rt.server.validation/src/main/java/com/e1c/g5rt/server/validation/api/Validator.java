package com.e1c.g5rt.server.validation.api;

/** Runs the checks registered for a target's type and operation. */
public interface Validator {

    /**
     * @param target the value to validate, built by {@link ValidationResultBuilder}
     * @throws ValidationFailureException if a check fails
     */
    void validate(ValidationTarget<?> target);
}
