/*
 * Handles a successful user login for an application. After confirming that the application
 * exists, it loads the user by user id and authority id and refreshes that user's claims in the
 * application, all within one transaction. The work runs on the calling thread, not through the
 * OperationManager.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationSettingsProvider;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationUsersManagement;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationUserManager;
import com.e1c.g5rt.server.operations.OperationManager;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AppManager.ApplicationUsersManagementService")
public class ApplicationUsersManagementService extends ApplicationServiceBase implements ApplicationUsersManagement {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final ApplicationUserManager userSupport;

    private final IUserManagerFacade userManagerFacade;

    @Autowired
    ApplicationUsersManagementService(ApplicationUserManager userSupport,
                                      ApplicationSettingsProvider settingsProvider, IUserManagerFacade userManagerFacade,
                                      OperationManager operationManager) {
        super(settingsProvider, operationManager);

        this.userSupport = userSupport;
        this.userManagerFacade = userManagerFacade;
    }

    @Override
    public void onUserLogin(G5ApplicationId applicationId, UUID userId, UUID authorityId) {
        // The authority id is logged before the user id.
        log.info("User {}:{} successful logged in app requested.", authorityId, userId);
        // Throws ApplicationNotFoundException for an unknown application before any transaction
        // starts. The state is not checked against any ApplicationOperation here.
        ApplicationState applicationState = getApplicationState(applicationId);
        checkStateExists(applicationId, applicationState);

        transactionOperations.executeWithoutResult(status -> {
            // If the user manager does not know the user, orElseThrow raises
            // NoSuchElementException inside the callback, and updateUserClaims is not reached.
            IUser user = userManagerFacade.userLocator()
                    .findById(userId, authorityId).orElseThrow();
            userSupport.updateUserClaims(applicationId, user);
        });
    }
}
