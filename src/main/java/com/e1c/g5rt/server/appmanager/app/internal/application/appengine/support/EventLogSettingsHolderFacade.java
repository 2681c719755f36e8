/*
 * Reads and writes an application's event log retention settings, which the application runtime
 * stores as an XML string through EventLogRapi. EventLogService2 parses that XML into entries and
 * serializes entries back to XML. getEventLogSettings turns entries into EventLogSettings, with
 * importance given as the enum constant name, and saveEventLogSettings does the reverse and stores
 * a version string next to the XML. getShrinkSettings substitutes the service's default entries
 * when nothing is stored, and getSettingsVersion reads back the stored version.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRapi;
import com.e1c.g5rt.appengine.application.server.rapi.EventLogRapi;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.ShrinkSettings;
import com.e1c.g5rt.server.appmanager.app.api.application.EventLogSettings;
import com.e1c.g5rt.server.service.eventlog.EventLogEntry;
import com.e1c.g5rt.server.service.eventlog.EventLogService2;
import com.e1c.g5rt.utils.common.G5Strings;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.EventLogSettingsHolderFacade")
public class EventLogSettingsHolderFacade
{
    @Autowired
    private AppengineCaller rapiLocator;

    @Autowired
    private EventLogService2 eventLogService2;

    public List<EventLogSettings> getEventLogSettings(G5ApplicationId applicationId)
    {
        String xml = readSettingsXml(applicationId);
        List<EventLogEntry> entryList = eventLogService2.parseEntries(xml);

        ArrayList<EventLogSettings> result = new ArrayList<>(entryList.size());
        for (EventLogEntry entry : entryList)
        {
            EventLogSettings.Builder settingsBuilder = EventLogSettings.builder();
            // An entry without importance leaves the builder's importance unset instead of failing
            // on name().
            if (entry.getImportance() != null)
            {
                settingsBuilder.importance(entry.getImportance().name());
            }
            settingsBuilder.retentionPeriod(entry.getRetentionPeriod());
            settingsBuilder.retentionSize(entry.getRetentionSize());
            result.add(settingsBuilder.build());
        }
        return result;
    }

    public void saveEventLogSettings(G5ApplicationId applicationId, List<EventLogSettings> eventLogSettingsList)
    {
        ArrayList<EventLogEntry> entryList = new ArrayList<>(eventLogSettingsList.size());
        for (EventLogSettings settings : eventLogSettingsList)
        {
            // A null or blank importance becomes null; any other string must match an
            // EventImportance constant name exactly, or valueOf throws IllegalArgumentException
            // before anything is saved.
            EventLogEntry entry = eventLogService2.createEntry(
                    G5Strings.isNullOrBlank(settings.getImportance()) ? null : EventImportance.valueOf(settings.getImportance()),
                    settings.getRetentionPeriod(),
                    settings.getRetentionSize()
            );
            entryList.add(entry);
        }
        String xml = eventLogService2.serializeEntries(entryList);
        // The stored version always comes from buildVersion, and getSettingsVersion later reads
        // back that string.
        Version currentVersion = buildVersion(applicationId);

        EventLogRapi eventLogRapi = rapiLocator.callWithRuntime(applicationId, ApplicationRapi::getEventLogRapi);
        eventLogRapi.saveSettings(xml, currentVersion.toString());
    }

    public ShrinkSettings getShrinkSettings(G5ApplicationId applicationId)
    {
        String xml = readSettingsXml(applicationId);
        List<EventLogEntry> entryList = eventLogService2.parseEntries(xml);

        // An empty parse result is replaced by the default entries, so the shrink settings are not
        // built from an empty list.
        if (entryList.isEmpty())
        {
            entryList = eventLogService2.getDefaultEntries();
        }

        return eventLogService2.toShrinkSettings(entryList);
    }

    @Nullable
    public Version getSettingsVersion(G5ApplicationId applicationId)
    {
        EventLogRapi eventLogRapi = rapiLocator.callWithRuntime(applicationId, ApplicationRapi::getEventLogRapi);
        String value = eventLogRapi.getSettingsVersion();
        // A null or blank stored value means no version, and the caller gets null.
        return G5Strings.isNullOrBlank(value) ? null : new Version(value);
    }

    public Version buildVersion(G5ApplicationId applicationId)
    {
        // Depends only on the application id and a fixed name.
        return new Version("EventlogShrinkSettings", applicationId);
    }

    private String readSettingsXml(G5ApplicationId applicationId)
    {
        EventLogRapi eventLogRapi = rapiLocator.callWithRuntime(applicationId, ApplicationRapi::getEventLogRapi);
        return eventLogRapi.getSettings();
    }
}
