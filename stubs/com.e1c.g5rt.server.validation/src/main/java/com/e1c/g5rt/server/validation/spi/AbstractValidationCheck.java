package com.e1c.g5rt.server.validation.spi;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.validation.api.ValidationError;
import com.e1c.g5rt.server.validation.api.ValidationTarget;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Optional;

/**
 * A check of a value of type {@code T}.
 *
 * @param <T> the checked type
 */
public abstract class AbstractValidationCheck<T> {

    /**
     * By default a check applies to every value, except that a subclass naming a concrete type argument applies only
     * to values of that type.
     *
     * @param target the value
     * @return whether this check should run for it
     */
    public boolean isApplicable(ValidationTarget<T> target) {
        Class<?> checked = checkedType();
        return checked == null || checked.isInstance(target.getValue());
    }

    /**
     * @param target the value
     * @return the failure, or empty when the value passes
     */
    public abstract Optional<ValidationError> validate(ValidationTarget<T> target);

    /** @return a pass */
    protected Optional<ValidationError> valid() {
        return Optional.empty();
    }

    /**
     * @param message the failure's text
     * @return a failure
     */
    protected Optional<ValidationError> invalid(ILocalizedStringSupplier message) {
        return invalidWithCode(0, message);
    }

    /**
     * @param code the error code
     * @param message the failure's text
     * @return a failure
     */
    protected Optional<ValidationError> invalidWithCode(int code, ILocalizedStringSupplier message) {
        return Optional.of(new ValidationError(code, message));
    }

    private Class<?> checkedType() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            if (c.getGenericSuperclass() instanceof ParameterizedType p && p.getRawType() == AbstractValidationCheck.class) {
                Type argument = p.getActualTypeArguments()[0];
                if (argument instanceof ParameterizedType parameterized) {
                    argument = parameterized.getRawType();
                }
                return argument instanceof Class<?> type ? type : null;
            }
        }
        return null;
    }
}
