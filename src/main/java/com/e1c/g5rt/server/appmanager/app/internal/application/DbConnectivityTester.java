/*
 * Checks that database settings can be used by creating and then dropping a throwaway database
 * whose name is made unique with a random UUID. Creation errors are mapped to application
 * exceptions. Cleanup failures are only logged, so a successful creation alone decides the result.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.FileDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.SqlLiteSettings;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.UnsupportedDatabaseException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationDataAccessException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.api.application.DatabaseErrorException;
import com.e1c.g5rt.server.appmanager.app.api.application.DatabaseErrorException.DatabaseErrorType;
import com.e1c.g5rt.server.appmanager.app.api.application.IMessageList;

import java.nio.file.Files;
import java.util.EnumSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AppManager.DbConnectivityTester")
public class DbConnectivityTester {

    private static final String TEST_DB_PREFIX = "test_db_";
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ApplicationReadApi instancePaths;
    private final IDatabaseConnectionsManager databaseConnectionsManager;

    @Autowired
    public DbConnectivityTester(
            ApplicationReadApi instancePaths, IDatabaseConnectionsManager databaseConnectionsManager
    ) {
        this.instancePaths = instancePaths;
        this.databaseConnectionsManager = databaseConnectionsManager;
    }

    void testDbConnectivity(ApplicationDatabaseSettings dbSettings) {
        // The prefix has 8 characters and the UUID 36, 44 in total, so cutting to 30 keeps the
        // prefix plus the first 22 UUID characters; the dashes are replaced with underscores.
        String testDbName = TEST_DB_PREFIX + UUID.randomUUID().toString().replace('-', '_');
        testDbName = testDbName.substring(0, 30);
        // Only the database name differs from the settings under test; host, credentials and type
        // stay the same.
        StringDatabaseConnectionInfo connectionInfo = 
            new StringDatabaseConnectionInfo(dbSettings.withDatabaseName(testDbName).connectionString());

        if (dbSettings.databaseType() == DatabaseType.FILE) {
            FileDatabaseSettings.create(instancePaths.getApplicationsInstance(), testDbName);
        }

        if (dbSettings.databaseType() == DatabaseType.SQLITE) {
            SqlLiteSettings.create(instancePaths.getApplicationsInstance(), testDbName);
        }

        // A driver initialization problem stays a DatabaseErrorException; every other connection
        // reason becomes ApplicationDataAccessException with that reason's message.
        try {
            databaseConnectionsManager.createDatabase(connectionInfo);
        } catch (DatabaseConnectionException dbError) {
            final DatabaseErrorType mappedDatabaseCause = ApplicationExceptions.mapDatabaseCause(dbError.getReason());
            if (mappedDatabaseCause == DatabaseErrorType.DRIVER_INITIALIZATION_PROBLEM) {
                throw new DatabaseErrorException(dbError, mappedDatabaseCause);
            } else {
                throw new ApplicationDataAccessException(mappedDatabaseCause.getMessageSupplier(), dbError);
            }
        } catch (UnsupportedDatabaseException unsupportedDatabaseException) {
            throw new ApplicationDataAccessException(IMessageList.Messages::unsupported_db, unsupportedDatabaseException);
        } catch (RuntimeException runtime) {
            // Any other runtime failure during creation is reported as an unknown problem with its
            // cause kept.
            throw new ApplicationDataAccessException(IMessageList.Messages::unknown_problem, runtime);
        }

        // No exception leaves this block; a failed drop or file deletion is logged with the test
        // database name, so leftovers can be found.
        try {
            databaseConnectionsManager.dropDatabase(connectionInfo);
            // File and SQLite databases also have data under the instance data directory in
            // databases, named after the test database, which is removed here.
            if (EnumSet.of(DatabaseType.FILE, DatabaseType.SQLITE).contains(dbSettings.databaseType())) {
                Files.deleteIfExists(
                    instancePaths.getApplicationsInstance().getInstanceDataDir().resolve("databases").resolve(testDbName)
                );
            }
        } catch (Exception e) {
            logger.warn("Failed to delete test db: " + testDbName, e);
        }
    }
}
