package com.e1c.g5rt.server.validation.api;

import java.util.List;
import java.util.stream.Collectors;

/** Checks failed; the message joins their messages. */
public class ValidationFailureException extends ValidationException {

    private static final long serialVersionUID = 1L;

    private final transient List<ValidationError> errors;

    /** @param errors the failed checks, at least one */
    public ValidationFailureException(List<ValidationError> errors) {
        super(errors.stream().map(error -> error.getMessage().get()).collect(Collectors.joining("; ")));
        this.errors = List.copyOf(errors);
    }

    /** @return the failed checks */
    public List<ValidationError> getErrors() {
        return errors;
    }
}
