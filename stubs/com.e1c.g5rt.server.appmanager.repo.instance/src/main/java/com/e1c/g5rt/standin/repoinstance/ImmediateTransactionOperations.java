package com.e1c.g5rt.standin.repoinstance;

import com.e1c.g5rt.server.appmanager.repo.instance.shared.ApplicationTransactionQualifier;

import org.springframework.stereotype.Component;
import org.springframework.transaction.support.SimpleTransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionOperations;

/**
 * Stand-in: the application instance's transaction manager. The file repositories write through at once, so a
 * transaction just runs its callback.
 */
@Component("StandIn.ImmediateTransactionOperations")
@ApplicationTransactionQualifier
public class ImmediateTransactionOperations implements TransactionOperations {

    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction(new SimpleTransactionStatus());
    }
}
