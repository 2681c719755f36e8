package com.e1c.g5rt.server.validation.config;

import org.springframework.context.ApplicationContext;

/** Registers checks; every such bean is called once before the first validation. */
public interface ValidationCustomizer {

    /**
     * @param context the application context, for checks that are beans
     * @param validationConfig where to register the checks
     */
    void customize(ApplicationContext context, ValidationConfig validationConfig);

    /**
     * Gets a bean whose constructor takes arguments, such as a prototype-scoped check.
     *
     * @param context the application context
     * @param type the bean's class
     * @param constructorArgs its constructor's arguments
     * @return the bean
     */
    default <C> C createBean(ApplicationContext context, Class<C> type, Object... constructorArgs) {
        return context.getBean(type, constructorArgs);
    }
}
