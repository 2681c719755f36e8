/*
 * Applies an application's configuration to its infobase and publishes the application. Settings
 * are loaded inside a transaction from ApplicationSettingsAggregator, and a missing application
 * fails with ApplicationNotFoundException. updateInfobase builds an ApplicationContext2 from the
 * settings, points the runtime at the persisted source's path and runs a configuration update with
 * dynamic update turned off. initialize and initializeProcess both end in updateInfobase and
 * differ only in where the source comes from. publish loads the settings on its own, builds a
 * runtime id and a database client context, and registers them under the settings' publication
 * URI.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.g5.runtime.core.context.rapi.ApplicationContext2;
import com.e1c.g5.runtime.core.context.rapi.ApplicationId;
import com.e1c.g5.runtime.core.context.rapi.ClientContext;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationProcess;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRapi;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRuntime;
import com.e1c.g5rt.appengine.core.runtime.rapi.ApplicationUpdateUserException;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInitializer;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInternalException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationUpdateException;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.server.appmanager.app.internal.application.ApplicationSettingsAggregator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.InfobaseInitializer")
public class InfobaseInitializer extends TransactionalOperationsBase implements ApplicationInitializer
{
    @Autowired
    private ApplicationRapi rapiService;

    @Autowired
    private ApplicationSettingsAggregator applicationRepository;

    @Autowired
    private AppengineContextFactory contextFactory;

    public void initialize(G5ApplicationId applicationId, ApplicationSourcePersistent sourcePersistent)
    {
        updateInfobase(applicationId, sourcePersistent);
    }

    public void initializeProcess(ApplicationInitializationProcess initializationProcess)
    {
        G5ApplicationId applicationId = initializationProcess.getApplicationId();
        ApplicationSourcePersistent sourcePersistent = initializationProcess.getCreateContext().getApplicationSourcePersistent();
        updateInfobase(applicationId, sourcePersistent);
    }

    public void publish(ApplicationInitializationProcess initializationProcess)
    {
        // publish does not update the configuration; it only loads the settings again for the
        // publication step.
        ApplicationSettings settings = getApplicationSettings(initializationProcess.getApplicationId());

        // The runtime id and the database client context are both derived from the same settings
        // snapshot.
        ApplicationId applicationId = contextFactory.createRuntime(settings);
        ClientContext clientContext = contextFactory.createDatabaseContext(settings);

        rapiService.getPublicationRapi().publish(settings.publicationUri(), applicationId, clientContext);
    }

    private void updateInfobase(G5ApplicationId applicationId, ApplicationSourcePersistent sourcePersistent)
    {
        ApplicationSettings settings = getApplicationSettings(applicationId);
        ApplicationContext2 context = contextFactory.createContext(settings);
        try
        {
            String path = sourcePersistent.getPath().toString();

            ApplicationRuntime appRuntime = rapiService.getApplicationRuntime(context);
            // The path and the non-dynamic mode are set before updateConfiguration, which then
            // runs the update with them.
            appRuntime.setConfigurationPath(path);
            appRuntime.setDynamicUpdate(false);
            appRuntime.updateConfiguration();
        }
        catch (ApplicationUpdateUserException e)
        {
            // A user-level update error becomes ApplicationUpdateException carrying the runtime's
            // localized message; a lost database connection becomes ApplicationInternalException
            // with a database-unavailable message for this application. Other exceptions propagate
            // unchanged.
            throw new ApplicationUpdateException(e::getLocalizedMessage, e);
        }
        catch (DatabaseConnectionException e)
        {
            throw new ApplicationInternalException(() -> IMessageList.Messages.appDbUnavailable(settings.applicationId()), e);
        }
    }

    private ApplicationSettings getApplicationSettings(G5ApplicationId applicationId)
    {
        // The lookup runs through transactionOperations from TransactionalOperationsBase; when the
        // settings are absent, ApplicationNotFoundException, carrying the id as text, is thrown
        // from inside the callback.
        return transactionOperations.execute(status -> applicationRepository.findSettings(applicationId)
                .orElseThrow(() -> new ApplicationNotFoundException(applicationId.toString())));
    }
}
