/*
 * Switches automatic start of scheduled jobs and ESB processing on and off for an application,
 * either both together or each one alone. Failures are wrapped in ApplicationInternalException
 * with a message naming the application and the step that failed. Enabling both runs the scheduled
 * jobs step first and undoes it if the ESB step fails, so the pair is not left half enabled.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInternalException;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.server.service.esb.common.EsbAutostart;
import com.e1c.g5rt.server.service.esb.common.EsbException;
import com.e1c.g5rt.server.service.scheduledjob.ScheduledJobAutostart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AppManager.AutostartingProcesses")
public class AutostartingProcesses extends TransactionalOperationsBase {
    
    @Autowired
    private ScheduledJobAutostart scheduledJobAutostart;
    @Autowired
    private EsbAutostart esbAutostart;

    /**
     * A failure in the first step propagates unwrapped, before the ESB step is tried. Only
     * EsbException triggers the rollback; any other exception from the ESB call propagates as is
     * and leaves scheduled jobs enabled.
     */
    public void enableAutostarting(G5ApplicationId applicationId) {
        scheduledJobAutostart.enableAutostart(applicationId);        

        try {
            esbAutostart.enableAutostart(applicationId);
        } catch (EsbException esbEx) {
            var enableAutostartFailure = new ApplicationInternalException(
                () -> IMessageList.Messages.cannotEnableAutostarting(applicationId), esbEx
            );
            try {
                scheduledJobAutostart.disableAutostart(applicationId);
            } catch (Exception sjEx) {
                // A failed rollback is kept as a suppressed exception so that the ESB cause stays
                // primary; ApplicationExceptions.toRuntimeException inspects suppressed exceptions
                // of this type.
                enableAutostartFailure.addSuppressed(sjEx);
            }
            throw enableAutostartFailure;
        }
    }

    /**
     * Both steps share one try block, so if disabling scheduled jobs fails, the ESB step is not
     * attempted.
     */
    public void disableAutostarting(G5ApplicationId applicationId) {
        try {
            scheduledJobAutostart.disableAutostart(applicationId);
            esbAutostart.disableAutostart(applicationId);
        } catch (Exception e) {
            throw new ApplicationInternalException(
                () -> IMessageList.Messages.cannotDisableAutostarting(applicationId), e
            );
        }
    }

    public void setScheduledJobsAutostart(G5ApplicationId applicationId, boolean enable) {
        if (enable) {
            enableScheduledJobsAutostart(applicationId);
        } else {
            disableScheduledJobsAutostart(applicationId);
        }
    }

    public void setEsbAutostart(G5ApplicationId applicationId, boolean enable) {
        if (enable) {
            enableEsbAutostart(applicationId);
        } else {
            disableEsbAutostart(applicationId);
        }
    }

    private void enableScheduledJobsAutostart(G5ApplicationId applicationId) {
        try {
            scheduledJobAutostart.enableAutostart(applicationId);
        } catch (Exception scheduledJobsEx) {
            throw new ApplicationInternalException(
                () -> IMessageList.Messages.cannotEnableAutostartingScheduledJobs(applicationId), scheduledJobsEx
            );
        }
    }

    /**
     * Only EsbException is wrapped here; other runtime exceptions pass through unwrapped, unlike
     * the other three single-step methods, which catch Exception.
     */
    private void enableEsbAutostart(G5ApplicationId applicationId) {
        try {
            esbAutostart.enableAutostart(applicationId);
        } catch (EsbException esbEx) {
            throw new ApplicationInternalException(
                    () -> IMessageList.Messages.cannotEnableAutostartingEsb(applicationId), esbEx
            );
        }
    }

    private void disableScheduledJobsAutostart(G5ApplicationId applicationId) {
        try {
            scheduledJobAutostart.disableAutostart(applicationId);
        } catch (Exception scheduledJobsEx) {
            throw new ApplicationInternalException(
                () -> IMessageList.Messages.cannotDisableAutostartingScheduledJobs(applicationId), scheduledJobsEx
            );
        }
    }

    private void disableEsbAutostart(G5ApplicationId applicationId) {
        try {
            esbAutostart.disableAutostart(applicationId);
        } catch (Exception esbEx) {
            throw new ApplicationInternalException(
                () -> IMessageList.Messages.cannotDisableAutostartingEsb(applicationId), esbEx
            );
        }
    }
}
