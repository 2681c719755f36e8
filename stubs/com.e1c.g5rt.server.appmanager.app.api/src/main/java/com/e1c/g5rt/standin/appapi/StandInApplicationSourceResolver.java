package com.e1c.g5rt.standin.appapi;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceTransient;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationSourceResolver;
import com.e1c.g5rt.server.appmanager.app.api.application.ConfigurationExtractor;

import java.util.List;

import org.springframework.core.ResolvableType;
import org.springframework.stereotype.Component;

/**
 * Stand-in: the server's resolver of application sources, which hands each source to the
 * configuration extractor bean declared for its class.
 */
@Component("StandIn.ApplicationSourceResolver")
public class StandInApplicationSourceResolver implements ApplicationSourceResolver<ApplicationSourceTransient> {
    private final List<ConfigurationExtractor<?>> extractors;

    public StandInApplicationSourceResolver(List<ConfigurationExtractor<?>> extractors) {
        this.extractors = extractors;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ApplicationSourcePersistent resolve(ApplicationSourceTransient source) {
        for (ConfigurationExtractor<?> extractor : extractors) {
            Class<?> sourceClass = ResolvableType.forClass(extractor.getClass()).as(ConfigurationExtractor.class)
                    .resolveGeneric(0);
            if (sourceClass != null && sourceClass.isInstance(source)) {
                return ((ConfigurationExtractor<ApplicationSourceTransient>) extractor).extract(source);
            }
        }
        throw new IllegalArgumentException("No configuration extractor for " + source.getClass().getName());
    }
}
