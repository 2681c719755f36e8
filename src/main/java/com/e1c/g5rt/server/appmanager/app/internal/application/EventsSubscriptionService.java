/*
 * Delivers application and app-manager lifecycle events to external subscribers. On activation it
 * creates a notification queue with an EventMerger, registers a single ApplicationStateNotifier
 * with every ApplicationStateSource, and publishes a STARTED event; deactivation publishes
 * STOPPING. The notifier turns state, data-state, project-state, settings, stop and delete
 * callbacks into ApplicationStateChangedEvent snapshots, filling the fields a callback does not
 * carry from caches, and publishes them keyed by application id. subscribe optionally validates
 * the endpoint, records it in the repository under a random UUID, and attaches a
 * NotificationListener that forwards each batch of events to that endpoint. The queue exists only
 * after activate, so every method that uses it goes through getEventQueue, which throws before
 * then.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.AppManagerEvent;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.ApplicationStateChangedEvent;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.EventType;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.IEvent;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.Notification;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.SubscriptionInfo;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationLifecycleListener;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationStateListener;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationStateSource;
import com.e1c.g5rt.server.appmanager.app.api.application.IEventsSubscriptionService;
import com.e1c.g5rt.server.appmanager.app.api.application.NotificationSender;
import com.e1c.g5rt.server.appmanager.app.api.application.SubscriptionRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.SubscriptionValidationException;
import com.e1c.g5rt.server.appmanager.repo.cache.IApplicationExternalSettingsRepositoryCache;
import com.e1c.g5rt.server.appmanager.repo.cache.IApplicationInstanceSettingsRepositoryCache;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationStateSubscriptionRepository;
import com.e1c.g5rt.server.notifications.NotificationHandler;
import com.e1c.g5rt.server.notifications.NotificationMerger;
import com.e1c.g5rt.server.notifications.NotificationQueue;
import com.e1c.g5rt.server.notifications.NotificationService;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Сервис работы с подписками на события приложений.
 *
 */
@Service("AppManager.EventsSubscriptionService")
public class EventsSubscriptionService implements IEventsSubscriptionService {

    private static final Logger LOG = LoggerFactory.getLogger(EventsSubscriptionService.class);
    /**
     * Key for app-manager STARTED and STOPPING events. As a distinct object it is never equal to
     * the application id strings used as keys for per-application events, so the two kinds are
     * queued under separate keys.
     */
    private static final Object APP_MANAGER_KEY = new Object();

    // Репозиторий созданных подписок
    private final IApplicationStateSubscriptionRepository subscriptionRepository;
    // Сервис обработки оповещений
    private final NotificationService notificationService;
    // Сервис хранения и актуализации состояния приложения
    private final com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationDataAndProjectStateCache stateProvider;
    private final IApplicationInstanceSettingsRepositoryCache instanceSettingsCache;
    private final IApplicationExternalSettingsRepositoryCache externalSettingsCache;
    private final List<ApplicationStateSource> stateSources;
    /**
     * One notifier instance is registered with all state sources and also publishes the start and
     * stop events. As an inner class it reads this service's caches and queue.
     */
    private final ApplicationStateNotifier stateListener = new ApplicationStateNotifier();
    private final NotificationSender notificationSender;

    /**
     * Stays null until activate assigns it, which is why the field is not final and is read only
     * through getEventQueue.
     */
    private NotificationQueue<IEvent> eventQueue;

    /**
     * Создает сервис работы с подписками на события приложений.
     *
     * @param subscriptionRepository  репозиторий сохраненных подписок на события
     * @param notificationService     сервис обработки уведомлений
     * @param stateProvider           сервис хранения и актуолизации состояния приложений
     * @param instanceSettingsCache   сервис хранения настроек приложения, создающего события
     * @param externalSettingsCache   кеш внешних настроек приложений
     * @param stateSources            источники событий изменения состояния приложений
     * @param notificationSender      сервис проверки получателей и отправки уведомлений
     */
    @Autowired
    public EventsSubscriptionService(
            IApplicationStateSubscriptionRepository subscriptionRepository,
            NotificationService notificationService,
            com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationDataAndProjectStateCache stateProvider,
            IApplicationInstanceSettingsRepositoryCache instanceSettingsCache,
            IApplicationExternalSettingsRepositoryCache externalSettingsCache,
            List<ApplicationStateSource> stateSources,
            NotificationSender notificationSender) {
        this.subscriptionRepository = subscriptionRepository;
        this.notificationService = notificationService;
        this.stateProvider = stateProvider;
        this.instanceSettingsCache = instanceSettingsCache;
        this.externalSettingsCache = externalSettingsCache;
        this.stateSources = stateSources;
        this.notificationSender = notificationSender;
    }

    /**
     * Активирует сервис событий.
     */
    @Activate
    @LifecycleGroup("InfrastructureComponents-Serve")
    void activate() {
        // The queue is created before any listener is added, so a source that calls back as soon
        // as it gets a listener finds a queue instead of an IllegalStateException. STARTED is
        // published only after all sources are wired.
        eventQueue = notificationService.createQueue(new EventMerger());

        // Подписка на состояние
        for (ApplicationStateSource source : stateSources) {
            source.addListener(stateListener);
        }
        stateListener.notifyAppManagerStarted();
    }

    /**
     * Разрушает сервис событий.
     */
    @Deactivate
    @LifecycleGroup("InfrastructureComponents-Serve")
    void deactivate() {
        // Publishes STOPPING to current subscribers. Listeners stay registered with the sources,
        // and the queue is kept.
        stateListener.notifyAppManagerStopping();
    }

    public Notification subscribe(SubscriptionRequest request) {
        LOG.debug("subscribe request={}", request);

        // Validation is opt-in per request. When the sender reports an invalid endpoint, its error
        // message becomes a SubscriptionValidationException, and nothing is stored or subscribed.
        if (request.shouldValidate()) {
            NotificationSender.ValidationResult result = notificationSender.validate(request.getEndpoint());
            if (!result.isValid()) {
                throw new SubscriptionValidationException(result.getError().getMessage());
            }
        }

        // A fresh random UUID identifies the subscription. It is stored in the repository before
        // the queue subscription, so listSubscriptions shows it from that point on.
        String subscriptionId = UUID.randomUUID().toString();
        subscriptionRepository.put(subscriptionId, request.getEndpoint());
        // The events the queue hands back on subscribing are returned at once in the first
        // Notification, together with the new id. Later batches go through the
        // NotificationListener.
        List<IEvent> events = getEventQueue().subscribe(subscriptionId, new NotificationListener(notificationSender,
                subscriptionId, request));
        return Notification.builder()
                .setSubscriptionId(subscriptionId)
                .addAllEvents(events)
                .build();
    }

    public void unsubscribe(String subscriptionId) {
        // Detaches from the queue first, so no more notifications are sent to the endpoint, then
        // removes the stored record.
        getEventQueue().unsubscribe(subscriptionId);
        subscriptionRepository.delete(subscriptionId);
    }

    @Nonnull
    public List<SubscriptionInfo> listSubscriptions() {
        return subscriptionRepository.list();
    }

    @Nonnull
    private NotificationQueue<IEvent> getEventQueue() {
        // Guards every queue use: before activate, subscribe, unsubscribe and all notifier
        // callbacks fail here instead of with a NullPointerException.
        if (eventQueue == null) {
            throw new IllegalStateException("EventsSubscriptionService has not been activated, the queue is null.");
        }
        return eventQueue;
    }

    @Nullable
    private ApplicationStateType getCachedApplicationState(G5ApplicationId appId) {
        // May return null when nothing is cached for the application, and that null is then placed
        // in the event's application state.
        return externalSettingsCache.readCachedState(appId);
    }

    /**
     * Delivery handler bound to one subscription: it wraps each batch from the queue in a
     * Notification carrying the subscription id and sends it to the endpoint from the original
     * request.
     */
    private static class NotificationListener implements NotificationHandler<IEvent> {

        private final NotificationSender notificationSender;
        private final String subscriptionId;
        private final SubscriptionRequest request;

        NotificationListener(NotificationSender notificationSender, String subscriptionId, SubscriptionRequest request) {
            this.notificationSender = notificationSender;
            this.subscriptionId = subscriptionId;
            this.request = request;
        }

        public void onNotification(List<IEvent> events) {
            LOG.debug("Notification fired");
            try {
                Notification notification = Notification.builder()
                        .setSubscriptionId(subscriptionId)
                        .addAllEvents(events)
                        .build();
                notificationSender.send(notification, request.getEndpoint());
                LOG.debug("Notification is done");
            } catch (Throwable e) {
                LOG.info("Notification failed", e);
            }
        }
    }

    /**
     * Combines two events the queue merges for one key. Two ApplicationStateChangedEvents go to
     * StateChangedEventMerger, and that includes delete and stop events, which use the same class.
     * Any other pair resolves to the later event: for example, STARTED then STOPPING under
     * APP_MANAGER_KEY yields STOPPING.
     */
    private static class EventMerger implements NotificationMerger<IEvent> {

        private final StateChangedEventMerger merger = new StateChangedEventMerger();

        @Override
        public IEvent merge(IEvent first, IEvent last) {
            if (first instanceof ApplicationStateChangedEvent && last instanceof ApplicationStateChangedEvent) {
                return merger.merge((ApplicationStateChangedEvent) first, (ApplicationStateChangedEvent)last);
            }
            return last;
        }
    }

    /**
     * Turns each source callback into a full snapshot event. The value the callback supplies is
     * used as given, and the other fields are read from instanceSettingsCache,
     * externalSettingsCache or stateProvider at the moment of the callback.
     */
    private class ApplicationStateNotifier implements ApplicationStateListener, ApplicationLifecycleListener {

        public void onStateChanged(G5ApplicationId appId, ApplicationStateType appState) {
            LOG.debug("Application change: appId={}, state={}", appId, appState);
            // Here the application state comes from the callback, while data and project states
            // are peeked from stateProvider.
            ApplicationStateChangedEvent event = ApplicationStateChangedEvent.builder()
                    .setEventType(EventType.APP_STATE_CHANGE)
                    .setApplicationId(appId.toString())
                    .setApplicationState(appState)
                    .setPublicationUri(getPublicationUri(appId))
                    .setDataState(getDataState(appId))
                    .setProjectState(getProjectState(appId))
                    .build();
            // All per-application events are published under appId.toString(), so successive
            // changes of one application share a key and can be merged.
            getEventQueue().publish(appId.toString(), event);
        }

        @Override
        public void onDataStateChanged(G5ApplicationId appId, ApplicationDataState dataState) {
            LOG.debug("Application change: appId={}, dataState={}", appId, dataState);
            ApplicationStateChangedEvent event = ApplicationStateChangedEvent.builder()
                    .setEventType(EventType.APP_STATE_CHANGE)
                    .setApplicationId(appId.toString())
                    .setApplicationState(getCachedApplicationState(appId))
                    .setPublicationUri(getPublicationUri(appId))
                    .setDataState(dataState)
                    .setProjectState(getProjectState(appId))
                    .build();
            getEventQueue().publish(appId.toString(), event);
        }

        @Override
        public void onProjectStateChanged(G5ApplicationId appId, ApplicationProjectState projectState) {
            LOG.debug("Application change: appId={}, projectState={}", appId, projectState);
            ApplicationStateChangedEvent event = ApplicationStateChangedEvent.builder()
                    .setEventType(EventType.APP_STATE_CHANGE)
                    .setApplicationId(appId.toString())
                    .setApplicationState(getCachedApplicationState(appId))
                    .setPublicationUri(getPublicationUri(appId))
                    .setDataState(getDataState(appId))
                    .setProjectState(projectState)
                    .build();
            getEventQueue().publish(appId.toString(), event);
        }

        public void onSettingsChanged(G5ApplicationId appId, ApplicationSettings appSettings) {
            LOG.debug("Application change: appId={}, settings.publicationUri={}", appId, appSettings.publicationUri());
            ApplicationStateChangedEvent event = ApplicationStateChangedEvent.builder()
                    .setEventType(EventType.APP_STATE_CHANGE)
                    .setApplicationId(appId.toString())
                    .setApplicationState(getCachedApplicationState(appId))
                    .setPublicationUri(appSettings.publicationUri())
                    .setDataState(getDataState(appId))
                    .setProjectState(getProjectState(appId))
                    .build();
            getEventQueue().publish(appId.toString(), event);
        }

        public void onDeleted(G5ApplicationId appId) {
            // A delete event carries only its type and id, with no state, URI or data and project
            // states.
            ApplicationStateChangedEvent event = ApplicationStateChangedEvent.builder()
                    .setEventType(EventType.APP_DELETE)
                    .setApplicationId(appId.toString())
                    .build();
            // The only callback that uses publishAndRemove instead of publish for the
            // application's key.
            getEventQueue().publishAndRemove(appId.toString(), event);
        }

        @Override
        public void onStopped(G5ApplicationId appId) {
            LOG.debug("Application stopped: appId={}", appId);
            // Same snapshot fields as a state change, but typed APP_STOP so subscribers can tell a
            // stop from an ordinary change.
            ApplicationStateChangedEvent event = ApplicationStateChangedEvent.builder()
                    .setEventType(EventType.APP_STOP)
                    .setApplicationId(appId.toString())
                    .setApplicationState(getCachedApplicationState(appId))
                    .setPublicationUri(getPublicationUri(appId))
                    .setDataState(getDataState(appId))
                    .setProjectState(getProjectState(appId))
                    .build();
            getEventQueue().publish(appId.toString(), event);
        }

        public void notifyAppManagerStarted() {
            LOG.debug("AppManager started.");

            NotificationQueue<IEvent> queue = getEventQueue();
            AppManagerEvent event = new AppManagerEvent(AppManagerEvent.AppManagerStateChangeType.STARTED);
            // Published under APP_MANAGER_KEY, not under an application id, so it reaches
            // subscribers as its own event stream entry.
            queue.publish(APP_MANAGER_KEY, event);
        }

        public void notifyAppManagerStopping() {
            LOG.debug("AppManager stopping.");

            NotificationQueue<IEvent> queue = getEventQueue();
            AppManagerEvent event = new AppManagerEvent(AppManagerEvent.AppManagerStateChangeType.STOPPING);
            queue.publish(APP_MANAGER_KEY, event);
        }

        @Nullable
        private String getPublicationUri(G5ApplicationId appId) {
            // Returns null when no settings are cached for the application, and that null becomes
            // the event's publication URI.
            ApplicationSettings.ApplicationSettingsBuilder appSettings = instanceSettingsCache.readCached(appId);
            return appSettings == null ? null : appSettings.getPublicationUri();
        }

        @Nonnull
        private ApplicationProjectState getProjectState(G5ApplicationId appId) {
            ApplicationProjectState state = stateProvider.peekProjectState(appId);
            // A missing project state is reported as UNKNOWN, so snapshot events never carry a
            // null project state; getDataState below does the same for data state.
            return state == null ? ApplicationProjectState.UNKNOWN : state;
        }

        @Nonnull
        private ApplicationDataState getDataState(G5ApplicationId appId) {
            ApplicationDataState state = stateProvider.peekDataState(appId);
            return state == null ? ApplicationDataState.UNKNOWN : state;
        }
    }
}
