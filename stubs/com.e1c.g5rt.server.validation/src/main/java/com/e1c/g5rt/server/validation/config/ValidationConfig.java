package com.e1c.g5rt.server.validation.config;

import com.e1c.g5rt.server.validation.spi.AbstractValidationCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The checks registered per validated type and operation name, in registration order. */
public final class ValidationConfig {

    private final Map<Class<?>, Map<String, List<AbstractValidationCheck<?>>>> checks = new LinkedHashMap<>();

    /**
     * @param type the validated type; its subtypes get the checks too
     * @return the checks of that type
     */
    public <T> TypeConfig<T> forType(Class<T> type) {
        return new TypeConfig<>(checks.computeIfAbsent(type, t -> new LinkedHashMap<>()));
    }

    /**
     * @param type the type of the validated value
     * @param operation the operation name
     * @return the checks registered for the type or a supertype and that operation
     */
    public List<AbstractValidationCheck<?>> checksFor(Class<?> type, String operation) {
        List<AbstractValidationCheck<?>> found = new ArrayList<>();
        checks.forEach((registered, operations) -> {
            if (type != null && registered.isAssignableFrom(type)) {
                found.addAll(operations.getOrDefault(operation, List.of()));
            }
        });
        return found;
    }

    /**
     * The checks of one type.
     *
     * @param <T> the validated type
     */
    public static final class TypeConfig<T> {
        private final Map<String, List<AbstractValidationCheck<?>>> operations;

        TypeConfig(Map<String, List<AbstractValidationCheck<?>>> operations) {
            this.operations = operations;
        }

        /**
         * @param operation the operation name
         * @return the checks of that type and operation
         */
        public OperationConfig<T> forOperation(String operation) {
            return new OperationConfig<>(operations.computeIfAbsent(operation, o -> new ArrayList<>()));
        }
    }

    /**
     * The checks of one type and operation.
     *
     * @param <T> the validated type
     */
    public static final class OperationConfig<T> {
        private final List<AbstractValidationCheck<?>> checks;

        OperationConfig(List<AbstractValidationCheck<?>> checks) {
            this.checks = checks;
        }

        /**
         * @param check a check of the type or a supertype
         * @return this config
         */
        public OperationConfig<T> add(AbstractValidationCheck<? super T> check) {
            checks.add(check);
            return this;
        }

        /**
         * Adds checks of subtypes; each runs only for values of its own type.
         *
         * @param checks the checks
         * @return this config
         */
        public OperationConfig<T> add(AbstractValidationCheck<?>... checks) {
            this.checks.addAll(Arrays.asList(checks));
            return this;
        }
    }
}
