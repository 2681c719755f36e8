package com.e1c.g5rt.server.operations;

import com.e1c.g5rt.server.operations.Operation.OperationOptions;

import java.util.function.Function;

/**
 * Builds an {@link OperationRequest}. Two spellings of each setting are offered: resourceId/setId,
 * resourceGroup/setGroup, name/setTitle, allowParallel/setExclusive (negated), property/addAttribute.
 *
 * @param <R> the result type
 */
public final class OperationBuilder<R> {

    private final Function<OperationContext, R> action;
    private final OperationOptions options = new OperationOptions();
    private String title;

    private OperationBuilder(Function<OperationContext, R> action) {
        this.action = action;
    }

    /**
     * @param action the work to run
     * @return a builder for it
     */
    public static <R> OperationBuilder<R> forAction(Function<OperationContext, R> action) {
        return new OperationBuilder<>(action);
    }

    /**
     * @param action the work to run
     * @return a builder for it
     */
    public static <R> OperationBuilder<R> of(Function<OperationContext, R> action) {
        return new OperationBuilder<>(action);
    }

    /**
     * @param action the work to run
     * @return a builder for it, whose result is always empty
     */
    public static OperationBuilder<Void> of(Runnable action) {
        return new OperationBuilder<>(context -> {
            action.run();
            return null;
        });
    }

    /**
     * @param id the resource key
     * @return this builder
     */
    public OperationBuilder<R> resourceId(String id) {
        options.key = id;
        return this;
    }

    /**
     * @param id the resource key
     * @return this builder
     */
    public OperationBuilder<R> setId(String id) {
        return resourceId(id);
    }

    /**
     * @param group the resource group
     * @return this builder
     */
    public OperationBuilder<R> resourceGroup(String group) {
        options.group = group;
        return this;
    }

    /**
     * @param group the resource group
     * @return this builder
     */
    public OperationBuilder<R> setGroup(String group) {
        return resourceGroup(group);
    }

    /**
     * @param name the operation's title
     * @return this builder
     */
    public OperationBuilder<R> name(String name) {
        title = name;
        return this;
    }

    /**
     * @param name the operation's title
     * @return this builder
     */
    public OperationBuilder<R> setTitle(String name) {
        return name(name);
    }

    /**
     * @param parallel whether other parallel operations on the key may run at the same time
     * @return this builder
     */
    public OperationBuilder<R> allowParallel(boolean parallel) {
        options.exclusive = !parallel;
        return this;
    }

    /**
     * @param exclusive whether no other operation on the key may run at the same time
     * @return this builder
     */
    public OperationBuilder<R> setExclusive(boolean exclusive) {
        return allowParallel(!exclusive);
    }

    /**
     * Accepted for the callers; this stand-in schedules reading and writing operations alike.
     *
     * @param readOnly whether the operation only reads
     * @return this builder
     */
    public OperationBuilder<R> readOnly(boolean readOnly) {
        return this;
    }

    /**
     * @param cancellable whether a running operation may be cancelled
     * @return this builder
     */
    public OperationBuilder<R> setCancellable(boolean cancellable) {
        options.cancellable = cancellable;
        return this;
    }

    /**
     * @param key the attribute's name
     * @param value its value
     * @return this builder
     */
    public OperationBuilder<R> property(String key, String value) {
        options.attributes.put(key, value);
        return this;
    }

    /**
     * @param key the attribute's name
     * @param value its value
     * @return this builder
     */
    public OperationBuilder<R> addAttribute(String key, String value) {
        return property(key, value);
    }

    /** @return the request */
    public OperationRequest<R> build() {
        return new OperationRequest<>(action, title, options);
    }
}
