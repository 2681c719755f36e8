package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.internal.JsonConverters;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

/**
 * The record of an application being created or registered, kept until its initialization ends.
 * While it exists, the application's state lives here. Immutable: the {@code with…} methods
 * return changed copies.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE)
public final class ApplicationInitializationProcess implements Cloneable {
    @JsonSerialize(converter = JsonConverters.IdToText.class)
    @JsonDeserialize(converter = JsonConverters.TextToId.class)
    private G5ApplicationId applicationId;
    private ApplicationInitializationActionType initializationActionType;
    private ApplicationStateType applicationStateType;
    private ApplicationErrorMessage errorMessage;
    private CreateContext createContext;
    private RegisterContext registerContext;

    private ApplicationInitializationProcess() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public G5ApplicationId getApplicationId() {
        return applicationId;
    }

    public ApplicationInitializationActionType getInitializationActionType() {
        return initializationActionType;
    }

    public ApplicationStateType getApplicationStateType() {
        return applicationStateType;
    }

    /** Null when no failure was recorded. */
    public ApplicationErrorMessage getErrorMessage() {
        return errorMessage;
    }

    public CreateContext getCreateContext() {
        return createContext;
    }

    public RegisterContext getRegisterContext() {
        return registerContext;
    }

    /** True when the process creates a new application; it then has a create context. */
    public boolean isNew() {
        return createContext != null;
    }

    /** True when the process registers an existing application; it then has a register context. */
    public boolean isRegister() {
        return createContext == null && registerContext != null;
    }

    public ApplicationInitializationProcess withApplicationStateType(ApplicationStateType type) {
        ApplicationInitializationProcess result = copy();
        result.applicationStateType = type;
        return result;
    }

    /** A copy that keeps {@code settings} as the settings of the application being initialized. */
    public ApplicationInitializationProcess withSettings(ApplicationSettings settings) {
        ApplicationInitializationProcess result = copy();
        if (createContext != null) {
            result.createContext = createContext.withSettings(settings);
        } else {
            result.registerContext = new RegisterContext(settings);
        }
        return result;
    }

    public ApplicationInitializationProcess withErrorMessage(ApplicationErrorMessage message) {
        ApplicationInitializationProcess result = copy();
        result.errorMessage = message;
        return result;
    }

    private ApplicationInitializationProcess copy() {
        try {
            return (ApplicationInitializationProcess) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds an {@link ApplicationInitializationProcess}.
     */
    public static final class Builder {
        private final ApplicationInitializationProcess process = new ApplicationInitializationProcess();

        private Builder() {
        }

        public Builder setApplicationId(G5ApplicationId applicationId) {
            process.applicationId = applicationId;
            return this;
        }

        public Builder setInitializationActionType(ApplicationInitializationActionType type) {
            process.initializationActionType = type;
            return this;
        }

        public Builder setApplicationStateType(ApplicationStateType type) {
            process.applicationStateType = type;
            return this;
        }

        public Builder setCreateContext(CreateContext createContext) {
            process.createContext = createContext;
            return this;
        }

        public Builder setRegisterContext(RegisterContext registerContext) {
            process.registerContext = registerContext;
            return this;
        }

        public ApplicationInitializationProcess build() {
            return process.copy();
        }
    }

    /**
     * What a new application is created from: its source, settings, user lists and permissions.
     */
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
            isGetterVisibility = Visibility.NONE)
    public static final class CreateContext implements Cloneable {
        @JsonSerialize(converter = JsonConverters.IdToText.class)
        @JsonDeserialize(converter = JsonConverters.TextToId.class)
        private G5ApplicationId applicationId;
        private ApplicationSourcePersistent applicationSourcePersistent;
        private ApplicationSettings settings;
        private List<AppUserList> appUserLists;
        private List<String> permissions;

        private CreateContext() {
        }

        public static CreateContextBuilder builder() {
            return new CreateContextBuilder();
        }

        public ApplicationSourcePersistent getApplicationSourcePersistent() {
            return applicationSourcePersistent;
        }

        public List<AppUserList> getAppUserLists() {
            return appUserLists;
        }

        public List<String> getPermissions() {
            return permissions;
        }

        /**
         * A new application has no external record yet: copies the external part of the settings
         * kept here into {@code builder}.
         */
        public void populateNewExternalSettings(ApplicationSettings.ApplicationSettingsBuilder<?> builder) {
            if (settings != null) {
                settings.copyExternalTo(builder.draft);
            }
        }

        CreateContext withSettings(ApplicationSettings newSettings) {
            CreateContext result = copy();
            result.settings = newSettings;
            return result;
        }

        private CreateContext copy() {
            try {
                return (CreateContext) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Builds a {@link CreateContext}.
         */
        public static final class CreateContextBuilder {
            private final CreateContext context = new CreateContext();

            private CreateContextBuilder() {
            }

            public CreateContextBuilder setApplicationId(G5ApplicationId applicationId) {
                context.applicationId = applicationId;
                return this;
            }

            public CreateContextBuilder setApplicationSourcePersistent(ApplicationSourcePersistent source) {
                context.applicationSourcePersistent = source;
                return this;
            }

            public CreateContextBuilder setSettings(ApplicationSettings settings) {
                context.settings = settings;
                return this;
            }

            public CreateContextBuilder setAppUserLists(List<AppUserList> appUserLists) {
                context.appUserLists = appUserLists;
                return this;
            }

            public CreateContextBuilder setPermissions(List<String> permissions) {
                context.permissions = permissions;
                return this;
            }

            public CreateContext build() {
                return context.copy();
            }
        }
    }

    /**
     * What an existing application is registered with: the settings given at registration, whose
     * external part overrides the external record until registration ends.
     */
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
            isGetterVisibility = Visibility.NONE)
    public static final class RegisterContext {
        private ApplicationSettings settings;

        private RegisterContext() {
        }

        public RegisterContext(ApplicationSettings settings) {
            this.settings = settings;
        }

        /** Copies the external part of the registration settings into {@code builder}. */
        public void populateRegisterExternalSettings(ApplicationSettings.ApplicationSettingsBuilder<?> builder,
                ApplicationInitializationProcess process) {
            if (settings != null) {
                settings.copyExternalTo(builder.draft);
            }
        }
    }
}
