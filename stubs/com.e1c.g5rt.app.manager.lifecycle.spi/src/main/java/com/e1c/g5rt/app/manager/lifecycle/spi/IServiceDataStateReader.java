package com.e1c.g5rt.app.manager.lifecycle.spi;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** Reports the state of an application's data as one service sees it. */
public interface IServiceDataStateReader {

    /**
     * @param application the application
     * @return the data state, never {@code null}; UP_TO_DATE when the service has no objection
     */
    ApplicationDataState readDataState(G5ApplicationId application);
}
