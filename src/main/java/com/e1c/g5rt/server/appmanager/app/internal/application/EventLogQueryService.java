package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.EventType;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEvent;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.clientapi.filters.EventsFilterAnd;
import com.e1c.g5rt.eventlog.clientapi.filters.EventsFilterOr;
import com.e1c.g5rt.eventlog.clientapi.filters.EventsFilterRange;
import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;
import com.e1c.g5rt.server.appmanager.app.api.application.EventLogApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.threeten.bp.Instant;

/**
 * The {@code EventLogQueryService} class implements the {@link EventLogApi} interface and
 * provides methods to query and retrieve events from an event log for a specific application.
 * 
 * <p>This service supports filtering events based on criteria such as date, importance
 * and event types. It allows for pagination, retrieving events after or before a
 * specific event ID.</p>
 * 
 * <p>Spring's {@code @Service} annotation indicates that this class is a service component within
 * the application's context.</p>
 * 
 * @see EventLogApi
 * @see ApplicationEvent
 * @see G5ApplicationId
 * @see IEventsFilterExpression
 * @see IEventsSearchResult
 * @see FindOptions
 * @see EventsFilterAnd
 * @see EventsFilterOr
 * @see EventsFilterRange
 * @see EventImportance
 * @see EventType
 * @see IEvent
 */
@Service("AppManager.EventLogApiService")
public class EventLogQueryService implements EventLogApi {

	@Autowired
	private com.e1c.g5rt.server.service.eventlog.EventLogRegistry eventLogService;

	private static final String errorIdProperty = "_ErrorId";
	/**
	 * Matches four digits, a dot and five hex digits; find() accepts it anywhere inside the search
	 * text.
	 */
	private static final Pattern errorIdPattern = Pattern.compile("[0-9]{4}\\.[0-9A-Fa-f]{5}");

	/**
	 * Finds events associated with a specific application based on the provided criteria.
	 *
	 * @param applicationId the unique identifier of the application for which events are to be found
	 * @param seekCount the maximum number of events to retrieve
	 * @param startFromId the ID of the event to start retrieving from (optional)
	 * @param includeStartId whether to retrieve the events preceding the start event instead of those following it (optional)
	 * @param startDateTime the starting date and time for filtering events (optional)
	 * @param endDateTime the ending date and time for filtering events (optional)
	 * @param importance a list of importance levels to filter the events (may be empty)
	 * @param eventTypes a list of event types to filter the events (may be empty)
	 * @param searchPattern an error ID, or text to search for in event descriptions and names (optional)
	 * @return a list of {@code ApplicationEvent} objects that match the provided criteria
	 */
	@Override
	public List<ApplicationEvent> findEvents(G5ApplicationId applicationId, Integer seekCount,
			@Nullable String startFromId, @Nullable Boolean includeStartId,
			Instant startDateTime, Instant endDateTime,
			List<String> importance, List<String> eventTypes,
			@Nullable String searchPattern) {

		IEventsFilterExpression eventLogFilter =
				buildFilter(startDateTime, endDateTime, importance, eventTypes);
		// The whole filtered result is walked; paging by seekCount and start id is done in memory
		// below.
		IEventsSearchResult searchResult = eventLogService.get(applicationId).find(eventLogFilter,
				new FindOptions(0, -1, true));

		if (searchPattern != null) {
			final Matcher m = errorIdPattern.matcher(searchPattern);
			// A search text containing an error id is treated as an error-id lookup: seekCount and
			// startFromId are ignored, and at most one event is returned.
			if (m.find()) {
				return findEventByErrorId(searchResult, m.group());
			} else {
				return collectEventsMatching(searchResult, seekCount, startFromId, includeStartId, searchPattern);
			}
		}
		return collectEvents(searchResult, seekCount, startFromId, includeStartId);
	}

	IEventsFilterExpression buildFilter(@Nullable Instant startDateTime,
			@Nullable Instant endDateTime, List<String> importance, List<String> eventTypes) {
		// A missing bound becomes Instant.MIN or Instant.MAX, so the date range is always part of
		// the filter.
		IEventsFilterExpression eventLogFilter = IEventsFilterExpression.range("_Date",
				startDateTime != null ? startDateTime : Instant.MIN,
				endDateTime != null ? endDateTime : Instant.MAX);

		EventsFilterAnd filterAnd = IEventsFilterExpression.and().add(eventLogFilter);

		// Importance values are ORed with one another and ANDed with the date range. An empty list
		// adds no condition.
		if (!importance.isEmpty()) {
			EventsFilterOr or = IEventsFilterExpression.or();

			importance.forEach(s ->
			or.add(IEventsFilterExpression.equals("_Importance", EventImportance.valueOf(s)))
					);
			filterAnd.add(or);
		}

		if (!eventTypes.isEmpty()) {
			EventsFilterOr or = IEventsFilterExpression.or();
			for (String s : eventTypes) {
				// Unknown event type names add no condition.
				IEventsFilterExpression expression = toEventTypeFilter(s);
				if (expression != null) {
					or.add(expression);
				}
			}
			filterAnd.add(or);
		}
		return filterAnd;
	}

	private static IEventsFilterExpression toEventTypeFilter(String eventType) {
		switch (eventType) {
			case "INFORMATION":
				return IEventsFilterExpression.equals("_Type", EventType.EVENT);
			case "ERROR":
				// ERROR filters on the _IsError flag, not on _Type.
				return IEventsFilterExpression.equals("_IsError", Boolean.TRUE);
			case "START_OPERATION":
				return IEventsFilterExpression.equals("_Type", EventType.START_OPERATION);
			case "END_OPERATION":
				return IEventsFilterExpression.equals("_Type", EventType.END_OPERATION);
			default:
				return null;
		}
	}


	List<ApplicationEvent> collectEvents(IEventsSearchResult searchResult, Integer seekCount,
			@Nullable String startId, @Nullable Boolean retrieveBefore) {
		if (startId == null) {
			return takeEvents(searchResult, seekCount);
		} else if (retrieveBefore != null && retrieveBefore.booleanValue()) {
			// A null retrieveBefore counts as false, so events after startId are returned.
			return takeEventsBefore(searchResult, seekCount, startId);
		} else {
			return takeEventsAfter(searchResult, seekCount, startId);
		}
	}

	List<ApplicationEvent> takeEvents(IEventsSearchResult searchResult, Integer seekCount) {
		List<ApplicationEvent> result = new ArrayList<>();
		// seekCount must not be null; it is unboxed on each pass.
		while (searchResult.hasNext() && result.size() < seekCount.intValue()) {
			IEvent event = searchResult.next();
			result.add(toRecord(event));
		}
		return result;
	}

	List<ApplicationEvent> takeEventsAfter(IEventsSearchResult searchResult, Integer seekCount,
			String afterId) {
		List<ApplicationEvent> result = new ArrayList<>();
		// Skips up to and including afterId. If afterId never occurs, the iterator is exhausted
		// and the result is empty.
		while (searchResult.hasNext()) {
			IEvent event = searchResult.next();
			if (afterId.equals(event.id().toString())) {
				break;
			}
		}
		while (searchResult.hasNext() && result.size() < seekCount.intValue()) {
			IEvent event = searchResult.next();
			result.add(toRecord(event));
		}
		return result;
	}

	List<ApplicationEvent> takeEventsBefore(IEventsSearchResult searchResult, Integer seekCount,
			String beforeId) {
		List<ApplicationEvent> result = new ArrayList<>(seekCount.intValue());
		// Keeps only the last seekCount events seen, which are the ones just before beforeId.
		List<ApplicationEvent> cache = new BoundedList<>(seekCount);
		while (searchResult.hasNext()) {
			IEvent event = searchResult.next();
			if (beforeId.equals(event.id().toString())) {
				// If beforeId never occurs, the empty result is returned, not the cache.
				result = cache;
				break;
			}
			cache.add(toRecord(event));
		}
		return result;
	}

	List<ApplicationEvent> collectEventsMatching(IEventsSearchResult searchResult,
			Integer seekCount, @Nullable String startId, @Nullable Boolean retrieveBefore,
			String pattern) {
		List<ApplicationEvent> result = new ArrayList<>(seekCount);
		if (startId == null) {
			while (searchResult.hasNext() && result.size() < seekCount.intValue()) {
				IEvent event = searchResult.next();
				addMatchingEvent(event, result, pattern);
			}
		} else if (retrieveBefore != null && retrieveBefore.booleanValue()) {
			// Before branch: only matching events are cached. Returns an empty list if startId is
			// not found.
			List<ApplicationEvent> cache = new BoundedList<>(seekCount);
			while (searchResult.hasNext()) {
				IEvent event = searchResult.next();
				if (startId.equals(event.id().toString())) {
					return cache;
				}
				addMatchingEvent(event, cache, pattern);
			}
		} else {
			// After branch: skips past startId, then collects up to seekCount matching events.
			while (searchResult.hasNext()) {
				IEvent event = searchResult.next();
				if (startId.equals(event.id().toString())) {
					break;
				}
			}
			while (searchResult.hasNext() && result.size() < seekCount.intValue()) {
				IEvent event = searchResult.next();
				addMatchingEvent(event, result, pattern);
			}
		}
		return result;
	}

	void addMatchingEvent(IEvent event, Collection<ApplicationEvent> collection, String pattern) {
		Object descriptionProperty = event.getProperty("Description");
		// A missing description counts as empty, so only the name is matched; both checks ignore
		// case.
		String description = (descriptionProperty != null) ? descriptionProperty.toString() : "";
		String name = event.name().toString();
		if (StringUtils.containsIgnoreCase(description, pattern)
				|| StringUtils.containsIgnoreCase(name, pattern)) {
			collection.add(toRecord(event));
		}
	}

	private List<ApplicationEvent> findEventByErrorId(IEventsSearchResult searchResult,
			String errorId) {
		List<ApplicationEvent> result = new ArrayList<>();
		while (searchResult.hasNext()) {
			IEvent event = searchResult.next();
			Object property = event.getProperty(errorIdProperty);
			// The comparison ignores case, and the scan stops at the first match.
			if (property != null && property.toString().equalsIgnoreCase(errorId)) {
				result.add(toRecord(event));
				break;
			}
		}
		return result;
	}

	@Nonnull
	private static ApplicationEvent toRecord(IEvent event) {
		String id = event.id().toString();
		String impact = event.importance().toString();
		Instant date = event.datetime();
		String type = event.name().toString();
		String kind = event.type().toString();
		Object descriptionProperty = event.getProperty("Description");
		// Unlike matching, a missing description stays null in the record.
		String description = (descriptionProperty != null) ? descriptionProperty.toString() : null;
		Map<String, Object> properties = event.getProperties();
		return new ApplicationEvent(id, impact, date, type, kind, description, properties);
	}

	/**
	 * A list that keeps only the most recently added elements, dropping the oldest one
	 * once its capacity is exceeded.
	 */
	private static class BoundedList<E> extends LinkedList<E> {

		/**
		 * With capacity 3, adding a, b, c, d leaves b, c, d. With capacity 0, every element is
		 * removed as soon as it is added.
		 */
		private final int capacity;

		BoundedList(int capacity) {
			this.capacity = capacity;
		}

		@Override
		public boolean add(E newValue) {
			boolean result = super.add(newValue);
			if (size() > capacity) {
				remove(0);
			}
			return result;
		}
	}

}
