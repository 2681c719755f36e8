package com.e1c.g5rt.server.operations;

import com.e1c.g5rt.server.operations.Operation.OperationOptions;

import java.util.function.Function;

/**
 * An operation to submit: its action, title and options.
 *
 * @param <R> the result type
 */
public final class OperationRequest<R> {

    private final Function<OperationContext, R> action;
    private final String title;
    private final OperationOptions options;

    OperationRequest(Function<OperationContext, R> action, String title, OperationOptions options) {
        this.action = action;
        this.title = title;
        this.options = options;
    }

    /**
     * @param action the work to run
     * @return a builder for a request running it
     */
    public static <R> Builder<R> builder(Function<OperationContext, R> action) {
        return new Builder<>(action);
    }

    /** @return the work to run */
    public Function<OperationContext, R> getAction() {
        return action;
    }

    /** @return the operation's title */
    public String getTitle() {
        return title;
    }

    /** @return the operation's options */
    public OperationOptions getOptions() {
        return options;
    }

    /**
     * Builds a request that targets one resource.
     *
     * @param <R> the result type
     */
    public static final class Builder<R> {
        private final Function<OperationContext, R> action;
        private final OperationOptions options = new OperationOptions();
        private String title;

        private Builder(Function<OperationContext, R> action) {
            this.action = action;
        }

        /**
         * @param id the resource key
         * @return this builder
         */
        public Builder<R> targetId(String id) {
            options.key = id;
            return this;
        }

        /**
         * @param type the resource group
         * @return this builder
         */
        public Builder<R> targetType(String type) {
            options.group = type;
            return this;
        }

        /**
         * @param key the attribute's name
         * @param value its value
         * @return this builder
         */
        public Builder<R> parameter(String key, String value) {
            options.attributes.put(key, value);
            return this;
        }

        /**
         * @param description the operation's title
         * @return this builder
         */
        public Builder<R> description(String description) {
            title = description;
            return this;
        }

        /** @return the request */
        public OperationRequest<R> build() {
            return new OperationRequest<>(action, title, options);
        }
    }
}
