package com.e1c.g5rt.standin.eventlog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.ShrinkSettings;
import com.e1c.g5rt.server.service.eventlog.EventLogEntry;
import com.e1c.g5rt.server.service.eventlog.EventLogSelector;
import com.e1c.g5rt.server.service.eventlog.EventLogService2;

/**
 * Stand-in: the server's event-log settings service, writing the retention rules as
 * {@code <eventLogSettings><entry importance=".." retentionPeriod=".." retentionSize=".."/></eventLogSettings>}.
 */
@Component("StandIn.EventLogSettingsService")
public class EventLogSettingsService implements EventLogService2 {
    private static final int DEFAULT_RETENTION_DAYS = 90;

    @Override
    public List<EventLogEntry> parseEntries(String settingsXml) {
        List<EventLogEntry> entries = new ArrayList<>();
        if (settingsXml == null || settingsXml.isBlank()) {
            return entries;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList nodes = factory.newDocumentBuilder().parse(new InputSource(new StringReader(settingsXml)))
                .getElementsByTagName("entry");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                String importance = e.getAttribute("importance");
                String period = e.getAttribute("retentionPeriod");
                String size = e.getAttribute("retentionSize");
                entries.add(new EventLogEntry(importance.isEmpty() ? null : EventImportance.valueOf(importance),
                    period.isEmpty() ? null : Integer.valueOf(period), size.isEmpty() ? null : Long.valueOf(size)));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Malformed event log settings: " + e.getMessage(), e);
        }
        return entries;
    }

    @Override
    public EventLogEntry createEntry(EventImportance importance, Integer retentionPeriod, Long retentionSize) {
        return new EventLogEntry(importance, retentionPeriod, retentionSize);
    }

    @Override
    public String serializeEntries(List<EventLogEntry> entries) {
        StringBuilder xml = new StringBuilder("<eventLogSettings>");
        for (EventLogEntry e : entries) {
            xml.append("<entry");
            attribute(xml, "importance", e.getImportance());
            attribute(xml, "retentionPeriod", e.getRetentionPeriod());
            attribute(xml, "retentionSize", e.getRetentionSize());
            xml.append("/>");
        }
        return xml.append("</eventLogSettings>").toString();
    }

    @Override
    public List<EventLogEntry> getDefaultEntries() {
        return List.of(new EventLogEntry(null, DEFAULT_RETENTION_DAYS, null));
    }

    @Override
    public ShrinkSettings toShrinkSettings(List<EventLogEntry> entries) {
        return new ShrinkSettings(entries);
    }

    @Override
    public EventLogSelector createSelector(String type, String value) {
        return new EventLogSelector(type, value);
    }

    private static void attribute(StringBuilder xml, String name, Object value) {
        if (value != null) {
            xml.append(' ').append(name).append("=\"").append(value).append('"');
        }
    }
}
