package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.server.operations.Operation;

import java.util.List;
import java.util.Map;

/**
 * Builds and runs stop operations for groups of applications. The map returned by
 * createStopOperations is keyed per application.
 */
public interface ApplicationShutdownHandler {

    /**
     * Создает коллекцию операций остановки для заданной коллекции
     * приложений.
     *
     * @param applications приложения
     * @return коллекция отображений приложение - операция остановки этого приложений.
     * Не {@code null}
     */
    @Nonnull
    Map<String, Operation<StatefulApplicationSettings>> createStopOperations(
            List<StatefulApplicationSettings> applications);

    /**
     * Останавливает приложения, заданные в переданной коллекции.
     *
     * @param shutdownRequest     аттрибуты, описывающие причину остановки
     * @param applicationSettings состояния приложений
     */
    void shutdown(ShutdownRequest shutdownRequest, List<StatefulApplicationSettings> applicationSettings);

}
