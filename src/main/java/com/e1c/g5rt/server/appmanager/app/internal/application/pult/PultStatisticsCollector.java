/*
 * Serves pult statistics for one application and reports facts about the host machine. Both
 * statistics methods check that PULT_STATISTICS is allowed in the application's current state,
 * then read raw data from the injected ApplicationPultStatisticsCollector. They keep only the
 * categories that toPultCategory maps, so any other source category is dropped.
 * collectBusinessStatistics does its work inside runOperation and returns the resulting Operation,
 * while getPultStatistics answers directly. getSystemInfo reads only the local JVM and OS, and
 * each failed probe becomes a null field.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.pult;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationOperation;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.appengine.core.pult.rapi.PultStatisticsCategory;
import com.e1c.g5rt.appengine.core.pult.rapi.RawPultStatistics;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.pult.PultCategory;
import com.e1c.g5rt.server.appmanager.app.api.application.pult.PultOsType;
import com.e1c.g5rt.server.appmanager.app.api.application.pult.PultStatisticsReport;
import com.e1c.g5rt.server.appmanager.app.api.application.pult.PultStatisticsService;
import com.e1c.g5rt.server.appmanager.app.api.application.pult.PultStatisticsSnapshot;
import com.e1c.g5rt.server.appmanager.app.api.application.pult.PultSystemInfo;
import com.e1c.g5rt.server.appmanager.app.internal.application.AbstractApplicationService;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationPultStatisticsCollector;
import com.e1c.g5rt.server.operations.Operation;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.threeten.bp.Instant;

/**
 * Collects statistics for pult.
 */
@Component("AppManager.PultStatisticsCollector")
public class PultStatisticsCollector extends AbstractApplicationService implements PultStatisticsService {

    /**
     * Source of raw per-application statistics; the class keeps no other state.
     */
    private final ApplicationPultStatisticsCollector statisticsSource;

    @Autowired
    public PultStatisticsCollector(ApplicationPultStatisticsCollector statisticsSource) {
        this.statisticsSource = statisticsSource;
    }

    public PultStatisticsSnapshot getPultStatistics(G5ApplicationId applicationId) {
        ApplicationState app = getApplicationState(applicationId);
        // The permission check comes before any data is read, so a refused request reads no
        // statistics.
        requireAllowed(ApplicationOperation.PULT_STATISTICS, app);
        return convertStatistics(statisticsSource.getPultStatistics(applicationId));
    }

    public Operation<PultStatisticsReport> collectBusinessStatistics(G5ApplicationId applicationId, Instant start,
            Instant end) {
        // The state lookup and permission check are inside the lambda, so they run as part of the
        // operation, not before it is created.
        return runOperation(applicationId, context -> {
            ApplicationState app = getApplicationState(applicationId);
            requireAllowed(ApplicationOperation.PULT_STATISTICS, app);
            // Entries with no pult counterpart are filtered out before toMap. The mapping is one
            // to one, so keys can't collide, but Collectors.toMap throws NullPointerException on a
            // null value.
            var dataMap = statisticsSource
                    .getStatistics(applicationId, start, end)
                    .entrySet().stream().filter(i -> toPultCategory(i.getKey()) != null)
                    .collect(Collectors.toMap(i -> toPultCategory(i.getKey()), Map.Entry::getValue));
            return new PultStatisticsReport(start, end, dataMap);
        }, "Collect business statistics for pult for application " + describeId(applicationId));
    }

    public PultSystemInfo getSystemInfo() {
        String hostName = null;
        try {
            // If the host name can't be resolved, hostName stays null and the rest of the info is
            // still built.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException exception) {
            // ignored
        }
        String osName = supplyOrNull(() -> System.getProperty("os.name"));
        // Bytes are divided by 1048576, so a 4294967296-byte heap limit gives 4096 MB, and integer
        // division drops any remainder.
        Long maxMemoryMb = supplyOrNull(() -> Runtime.getRuntime().maxMemory() / (1024 * 1024));
        Integer processors = supplyOrNull(() -> Runtime.getRuntime().availableProcessors());
        // This is a plain substring test: "amd64" and "aarch64" count as 64-bit, but "x86" does
        // not.
        boolean is64bit = System.getProperty("os.arch").contains("64");
        PultOsType pultOsType = null;
        if (SystemUtils.IS_OS_WINDOWS) {
            pultOsType = PultOsType.WINDOWS;
        } else if (SystemUtils.IS_OS_LINUX) {
            pultOsType = PultOsType.LINUX;
        } else if (SystemUtils.IS_OS_MAC) {
            pultOsType = PultOsType.MAC;
        }

        return new PultSystemInfo(hostName, osName, maxMemoryMb == null ? null : maxMemoryMb.intValue(), processors,
                pultOsType, is64bit);
    }

    @Nullable
    private <T> T supplyOrNull(Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    private PultCategory toPultCategory(PultStatisticsCategory category) {
        switch (category) {
            case COMMON:
                return PultCategory.COMMON;
            case INTEGRATION_BUS:
                return PultCategory.INTEGRATION_BUS;
            default:
                return null;
        }
    }

    /**
     * Keeps the raw start and end unchanged and filters the values the same way
     * collectBusinessStatistics does.
     */
    private PultStatisticsSnapshot convertStatistics(RawPultStatistics statistics) {
        return new PultStatisticsSnapshot(
                statistics.getStart(), statistics.getEnd(), statistics.getValues().entrySet().stream()
                        .filter(i -> toPultCategory(i.getKey()) != null)
                        .collect(Collectors.toMap(i -> toPultCategory(i.getKey()), Map.Entry::getValue))
        );
    }
}
