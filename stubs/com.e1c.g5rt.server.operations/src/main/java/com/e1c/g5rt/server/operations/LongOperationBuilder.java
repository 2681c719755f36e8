package com.e1c.g5rt.server.operations;

import com.e1c.g5rt.server.operations.Operation.OperationOptions;

import java.util.function.Function;

/**
 * Builds the request of a long operation for {@link LongOperationManager#startOperation}.
 *
 * @param <T> the result type
 */
public final class LongOperationBuilder<T> {

    private final Function<OperationContext, T> action;
    private final OperationOptions options = new OperationOptions();
    private String description;

    private LongOperationBuilder(Function<OperationContext, T> action) {
        this.action = action;
    }

    /**
     * @param action the work to run
     * @return a builder for it
     */
    public static <T> LongOperationBuilder<T> create(Function<OperationContext, T> action) {
        return new LongOperationBuilder<>(action);
    }

    /**
     * @param type the type the operation is found by later
     * @return this builder
     */
    public LongOperationBuilder<T> type(String type) {
        options.group = type;
        return this;
    }

    /**
     * @param description the operation's title
     * @return this builder
     */
    public LongOperationBuilder<T> description(String description) {
        this.description = description;
        return this;
    }

    /**
     * @param owner who started the operation, or {@code null}
     * @return this builder
     */
    public LongOperationBuilder<T> owner(String owner) {
        if (owner != null) {
            options.attributes.put("owner", owner);
        }
        return this;
    }

    /** @return the request */
    public OperationRequest<T> build() {
        return new OperationRequest<>(action, description, options);
    }
}
