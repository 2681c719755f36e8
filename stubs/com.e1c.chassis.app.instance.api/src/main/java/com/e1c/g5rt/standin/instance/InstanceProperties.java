package com.e1c.g5rt.standin.instance;

import org.springframework.stereotype.Component;

import com.e1c.chassis.app.instance.api.IInstanceProperties;

/** Stand-in: the server instance's properties; the instance is never quiet. */
@Component("StandIn.InstanceProperties")
public class InstanceProperties implements IInstanceProperties {
    @Override
    public boolean isQuiet() {
        return false;
    }
}
