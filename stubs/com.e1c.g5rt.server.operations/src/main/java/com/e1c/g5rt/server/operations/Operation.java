package com.e1c.g5rt.server.operations;

import com.e1c.g5.i18n.ILocalizedStringSupplier;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import reactor.core.publisher.Mono;

/**
 * A submitted operation: its progress, messages and result.
 *
 * @param <T> the result type
 */
public interface Operation<T> {

    /** @return the operation's title */
    String getDisplayName();

    /** @return the operation's description */
    String getDescription();

    /** @return the failure's message once the operation failed, else {@code null} */
    String getErrorMessage();

    /** @return the current status text */
    String getStatus();

    /** @return the result: empty for a {@code null} result, an error for a failure */
    Mono<T> getResult();

    /** @return whether a running operation may be cancelled */
    boolean isCancellable();

    /** @return whether the operation has finished, in whatever way */
    boolean isCompleted();

    /** @return whether the operation failed or was cancelled */
    boolean isFailed();

    /** @return whether the operation has started running */
    boolean isStarted();

    /** @return the result value; meaningful only after completion */
    T getResultValue();

    /** @return an HTTP-like status code of the operation */
    int getStatusCode();

    /**
     * @param max the most messages to return
     * @return the messages and warnings reported so far, oldest first
     */
    List<ILocalizedStringSupplier> getMessages(int max);

    /** @return the kind of the operation */
    OperationType getOperationType();

    /** @return the options the operation was submitted with */
    OperationOptions getOperationOptions();

    /** Cancels the operation, if it can be. */
    default void cancel() {
    }

    /** @return whether the operation was cancelled */
    default boolean isCancelled() {
        return false;
    }

    /** @return whether the operation has finished */
    default boolean isDone() {
        return isCompleted();
    }

    /** @return the operation's id */
    default String getId() {
        return getDisplayName();
    }

    /** @return the operation's name */
    default String getName() {
        return getDisplayName();
    }

    /** @return when the operation was submitted, if known */
    default Instant getStartTime() {
        return null;
    }

    /** @return the progress in percent */
    default int getProgress() {
        return isCompleted() ? 100 : 0;
    }

    /**
     * The options of an operation: the resource key it works on, its group, and whether it may run beside other
     * operations on that key.
     */
    final class OperationOptions {
        String key;
        String group;
        boolean exclusive;
        boolean cancellable = true;
        final Map<String, String> attributes = new LinkedHashMap<>();

        /** @return the resource key, or {@code null} */
        public String getKey() {
            return key;
        }

        /** @return the group, or the type of a long operation */
        public String getGroup() {
            return group;
        }

        /** @return whether no other operation on the key may run at the same time */
        public boolean isExclusive() {
            return exclusive;
        }

        /** @return whether a running operation may be cancelled; true unless set otherwise */
        public boolean isCancellable() {
            return cancellable;
        }

        /** @return the attributes, in the order they were added */
        public Map<String, String> getAttributes() {
            return attributes;
        }
    }
}
