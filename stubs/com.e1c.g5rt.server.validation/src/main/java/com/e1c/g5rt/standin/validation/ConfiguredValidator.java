package com.e1c.g5rt.standin.validation;

import com.e1c.g5rt.server.validation.api.ValidationError;
import com.e1c.g5rt.server.validation.api.ValidationFailureException;
import com.e1c.g5rt.server.validation.api.ValidationRule;
import com.e1c.g5rt.server.validation.api.ValidationTarget;
import com.e1c.g5rt.server.validation.api.Validator;
import com.e1c.g5rt.server.validation.config.ValidationConfig;
import com.e1c.g5rt.server.validation.config.ValidationCustomizer;
import com.e1c.g5rt.server.validation.spi.AbstractValidationCheck;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Stand-in: the server's validation service. Before the first validation it lets every {@link ValidationCustomizer}
 * bean register its checks, then runs the applicable checks of a target's type (and supertypes) and operation.
 */
@Component("StandIn.ConfiguredValidator")
public class ConfiguredValidator implements Validator {

    private final ApplicationContext context;
    private final ObjectProvider<ValidationCustomizer> customizers;
    private ValidationConfig config;

    /**
     * @param context handed to the customizers
     * @param customizers register the checks
     */
    public ConfiguredValidator(ApplicationContext context, ObjectProvider<ValidationCustomizer> customizers) {
        this.context = context;
        this.customizers = customizers;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void validate(ValidationTarget<?> target) {
        if (target.getRule() == ValidationRule.REQUIRED && target.getValue() == null) {
            throw new ValidationFailureException(List.of(new ValidationError(0,
                () -> "A value is required for \"" + target.getName() + "\"")));
        }
        List<ValidationError> errors = new ArrayList<>();
        for (AbstractValidationCheck check : config().checksFor(target.getType(), target.getName())) {
            if (check.isApplicable(target)) {
                check.validate(target).ifPresent(error -> errors.add((ValidationError) error));
            }
        }
        if (!errors.isEmpty()) {
            throw new ValidationFailureException(errors);
        }
    }

    private synchronized ValidationConfig config() {
        if (config == null) {
            ValidationConfig created = new ValidationConfig();
            customizers.orderedStream().forEach(customizer -> customizer.customize(context, created));
            config = created;
        }
        return config;
    }
}
