package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** An application's database failed; the type tells how, and gives the message. */
public class DatabaseErrorException extends ApplicationBaseException {
    private final DatabaseErrorType errorType;

    public DatabaseErrorException(Throwable cause, DatabaseErrorType errorType) {
        super(errorType.getMessageSupplier(), cause);
        this.errorType = errorType;
    }

    public DatabaseErrorType getErrorType() {
        return errorType;
    }

    /** How a database failed. */
    public enum DatabaseErrorType {
        DATABASE_ALREADY_EXISTS(IMessageList.Messages::databaseAlreadyExists),
        DATASOURCE_IS_CLOSED(IMessageList.Messages::datasourceIsClosed),
        DATABASE_DOES_NOT_EXIST(IMessageList.Messages::databaseDoesNotExist),
        DATABASE_INVALID_PASSWORD(IMessageList.Messages::databaseInvalidPassword),
        DRIVER_INITIALIZATION_PROBLEM(IMessageList.Messages::driverInitializationProblem),
        DATABASE_CONNECTION_PROBLEM(IMessageList.Messages::databaseConnectionProblem),
        UNKNOWN(IMessageList.Messages::unknown_problem),
        UNSUPPORTED_DATABASE(IMessageList.Messages::unsupported_db);

        private final ILocalizedStringSupplier messageSupplier;

        DatabaseErrorType(ILocalizedStringSupplier messageSupplier) {
            this.messageSupplier = messageSupplier;
        }

        /** @return the localized text of this error type */
        public ILocalizedStringSupplier getMessageSupplier() {
            return messageSupplier;
        }
    }
}
