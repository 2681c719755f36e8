/*
 * Gives subclasses a shared TransactionOperations field and a validator. When Spring injects the
 * qualified application TransactionOperations, it is wrapped so that each transaction runs through
 * DeferredInterruptionThreads, and failures reported by that helper are turned back into unchecked
 * exceptions. The test setter writes the same field without wrapping, so whichever setter runs
 * last decides the behaviour.
 */
package com.e1c.g5rt.server.appmanager.app.internal;

import com.e1c.chassis.gears.concurrent.DeferredInterruptionThreads;
import com.e1c.g5rt.server.appmanager.repo.instance.shared.ApplicationTransactionQualifier;
import com.e1c.g5rt.server.validation.api.ValidationRule;
import com.e1c.g5rt.server.validation.api.Validator;
import com.e1c.g5rt.server.validation.api.ValidationResultBuilder;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionOperations;

public abstract class TransactionalOperationsBase {

    protected TransactionOperations transactionOperations;

    private Validator validator;

    @VisibleForTesting
    public void setTransactionOperations(TransactionOperations transactionOperations) {
        this.transactionOperations = transactionOperations;
    }

    @Autowired
    @ApplicationTransactionQualifier
    public void injectTransactionOperations(TransactionOperations transactionOperations) {
        // Only execute is overridden. TransactionOperations' default executeWithoutResult calls
        // execute, so both routes used by subclasses pass through the wrapper.
        this.transactionOperations = new DeferredInterruptionTransactionOperations(
            transactionOperations
        );
    }

    @Autowired
    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    /**
     * The object must be non-null, because its runtime class is read for the target. It is
     * validated under the REQUIRED rule, with objectName as its name.
     */
    public void validate(Object object, String objectName) {
        var validationTarget = ValidationResultBuilder.of(object)
                .type(object.getClass())
                .name(objectName)
                .rule(ValidationRule.REQUIRED)
                .build();

        validator.validate(validationTarget);
    }

    /**
     * A {@link TransactionOperations} wrapper that runs the delegate's transactions with thread interruption
     * deferred.
     */
    private static class DeferredInterruptionTransactionOperations implements TransactionOperations {

        private final TransactionOperations delegate;

        DeferredInterruptionTransactionOperations(TransactionOperations delegate) {
            this.delegate = delegate;
        }

        @Override
        public <T> T execute(TransactionCallback<T> action) {
            try {
                return DeferredInterruptionThreads.runUninterruptedly(() -> delegate.execute(action));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that code further up still sees the interruption.
                Thread.currentThread().interrupt();
                throw new TransactionWrapperException(e.getMessage(), e);
            } catch (ExecutionException e) {
                // Failures of delegate.execute arrive wrapped. A runtime cause, whether thrown by
                // the callback or by the delegate, is rethrown unchanged so that callers and
                // exception classifiers see its original type.
                var cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof TransactionException) {
                    throw (TransactionException) cause;
                }
                // A checked cause is wrapped with itself kept as the cause. Only an
                // ExecutionException that has no cause is kept as the cause itself.
                if (e.getCause() != null) {
                    throw new TransactionWrapperException(e.getMessage(), e.getCause());
                }
                throw new TransactionWrapperException(e.getMessage(), e);
            }
        }
    }

    /**
     * Spring's TransactionException is abstract, so this concrete subclass carries interrupted or
     * checked failures as an unchecked transaction error.
     */
    private static class TransactionWrapperException extends TransactionException {

        TransactionWrapperException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
}
