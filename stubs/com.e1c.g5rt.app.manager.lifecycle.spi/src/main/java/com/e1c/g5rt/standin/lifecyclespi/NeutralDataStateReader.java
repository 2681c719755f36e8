package com.e1c.g5rt.standin.lifecyclespi;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.lifecycle.spi.IServiceDataStateReader;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import org.springframework.stereotype.Component;

/** Stand-in: the server services' data state readers, none of which objects to any application's data. */
@Component("StandIn.NeutralDataStateReader")
public class NeutralDataStateReader implements IServiceDataStateReader {

    @Override
    public ApplicationDataState readDataState(G5ApplicationId application) {
        return ApplicationDataState.UP_TO_DATE;
    }
}
