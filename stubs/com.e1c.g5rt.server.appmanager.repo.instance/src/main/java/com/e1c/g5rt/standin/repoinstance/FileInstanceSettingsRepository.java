package com.e1c.g5rt.standin.repoinstance;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationType;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/** Stand-in: the server instance's application settings repository, kept in one JSON file. */
@Component("StandIn.FileInstanceSettingsRepository")
public class FileInstanceSettingsRepository implements IApplicationInstanceSettingsRepository {

    private final JsonFileStore<ApplicationSettings> store;

    /** @param instance gives the data directory */
    public FileInstanceSettingsRepository(IInstance instance) {
        store = new JsonFileStore<>(instance, "instance-settings", ApplicationSettings.class);
    }

    @Override
    public Optional<ApplicationSettingsBuilder<?>> read(G5ApplicationId applicationId) {
        return Optional.ofNullable(store.get(applicationId.toString())).map(ApplicationSettings::toBuilder);
    }

    @Override
    public List<ApplicationSettingsBuilder<?>> list(ApplicationType... types) {
        List<ApplicationType> wanted = List.of(types.length == 0 ? ApplicationType.values() : types);
        return store.snapshot().values().stream()
            .filter(settings -> wanted.contains(typeOf(settings)))
            .map(ApplicationSettings::toBuilder)
            .collect(Collectors.toList());
    }

    @Override
    public void write(ApplicationSettings settings) {
        store.put(settings.applicationId().toString(), settings);
    }

    @Override
    public boolean existsWithPublicationUri(String publicationUri) {
        return store.snapshot().values().stream().anyMatch(settings -> publicationUri.equals(settings.publicationUri()));
    }

    private static ApplicationType typeOf(ApplicationSettings settings) {
        return settings instanceof AnsApplicationSettings ? ApplicationType.ANS
            : settings instanceof EmbeddedApplicationSettings ? ApplicationType.EMBEDDED
            : ApplicationType.DEFAULT;
    }
}
