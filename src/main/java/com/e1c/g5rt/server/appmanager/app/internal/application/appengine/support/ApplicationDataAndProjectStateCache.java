/*
 * Keeps one ApplicationStateCache entry per application id in a concurrent map and lets callers
 * read, overwrite or clear its data and project states, separately or together. getDataState and
 * getProjectState create the entry on demand and leave the choice of when to call the external
 * reader to that entry. The peek, evict and update methods never call the reader. All entries
 * share one CacheKpi.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An application state cache. Caches data and project states.
 * <p>
 * {@link #getDataState(G5ApplicationId)} and {@link #getProjectState(G5ApplicationId)} compute the state with the
 * external state reader, record it in the cache KPI and never return {@code null}.
 * <p>
 * {@link #peekDataState(G5ApplicationId)} and {@link #peekProjectState(G5ApplicationId)} only return an already cached
 * state and may return {@code null}.
 */
@Component("AppManager.ApplicationDataAndProjectStateCache")
@ThreadSafe
public class ApplicationDataAndProjectStateCache
{
	private static final Logger logger = LoggerFactory.getLogger(ApplicationDataAndProjectStateCache.class);

	private final ApplicationExternalStateReader loader;
	/**
	 * Entries are created lazily by the get and update methods and removed only by evictState; the
	 * partial evictions leave the entry in place.
	 */
	private final ConcurrentHashMap<G5ApplicationId, ApplicationStateCache> stateMap = new ConcurrentHashMap<>();
	private final CacheKpi cacheKpi = new CacheKpi();

	@Autowired
	public ApplicationDataAndProjectStateCache(ApplicationExternalStateReader loader)
	{
		this.loader = loader;
	}

	@Nonnull
	public ApplicationDataState getDataState(G5ApplicationId id)
	{
		requireId(id);
		ApplicationStateCache cachedState = stateMap.computeIfAbsent(id, k -> new ApplicationStateCache());
		// The entry receives the loader call as a supplier, together with the id, the shared KPI
		// and LOADING_ERROR, so the loading policy lives in ApplicationStateCache.
		return cachedState.computeDataState(() -> loader.getDataState(id), id, cacheKpi,
				ApplicationDataState.LOADING_ERROR);
	}

	@Nonnull
	public ApplicationProjectState getProjectState(G5ApplicationId id)
	{
		requireId(id);
		ApplicationStateCache cachedState = stateMap.computeIfAbsent(id, k -> new ApplicationStateCache());
		return cachedState.computeProjectState(() -> loader.getProjectState(id), id, cacheKpi,
				ApplicationProjectState.LOADING_ERROR);
	}

	@Nullable
	public ApplicationDataState peekDataState(G5ApplicationId id)
	{
		requireId(id);
		// A plain get, so peeking never creates an entry; a missing entry gives null.
		ApplicationStateCache cachedState = stateMap.get(id);
		return cachedState == null ? null : cachedState.getDataState();
	}

	@Nullable
	public ApplicationProjectState peekProjectState(G5ApplicationId id)
	{
		requireId(id);
		ApplicationStateCache cachedState = stateMap.get(id);
		return cachedState == null ? null : cachedState.getProjectState();
	}

	public void evictState(G5ApplicationId id)
	{
		requireId(id);
		ApplicationStateCache removedEntry = stateMap.remove(id);
		if (removedEntry != null)
		{
			logger.trace("Remove cache state: app={}, oldState={}", id, removedEntry);
		}
	}

	public void evictDataState(G5ApplicationId id)
	{
		requireId(id);
		AtomicReference<ApplicationDataState> clearedState = new AtomicReference<>();
		// computeIfPresent runs the swap while the map holds this key, so it cannot interleave
		// with evictState or computeIfAbsent on the same id, and it creates nothing when no entry
		// exists. The AtomicReference only carries the previous value out of the lambda.
		stateMap.computeIfPresent(id, (k, v) -> {
			clearedState.set(v.swapDataState(null));
			return v;
		});
		// Logs only when a value was actually cleared.
		if (clearedState.get() != null)
		{
			logger.trace("Remove data state cache: app={}, oldState={}", id, clearedState.get());
		}
	}

	public void evictProjectState(G5ApplicationId id)
	{
		requireId(id);
		AtomicReference<ApplicationProjectState> clearedState = new AtomicReference<>();
		stateMap.computeIfPresent(id, (k, v) -> {
			clearedState.set(v.swapProjectState(null));
			return v;
		});
		if (clearedState.get() != null)
		{
			logger.trace("Remove project state cache: app={}, oldState={}", id, clearedState.get());
		}
	}

	public void updateDataState(G5ApplicationId id, @Nullable ApplicationDataState dataState)
	{
		requireId(id);
		// Unlike evictDataState, this creates an entry when none exists, even when dataState is
		// null.
		ApplicationDataState oldState = stateMap.computeIfAbsent(id, k -> new ApplicationStateCache())
				.swapDataState(dataState);
		logger.trace("Data state cache updated: app={}, oldState={} newState={}", id, oldState, dataState);
	}

	public void updateProjectState(G5ApplicationId id, @Nullable ApplicationProjectState projectState)
	{
		requireId(id);
		ApplicationProjectState oldState = stateMap
				.computeIfAbsent(id, k -> new ApplicationStateCache())
				.swapProjectState(projectState);
		logger.trace("Project state cache updated: app={}, oldState={} newState={}", id, oldState, projectState);
	}

	public void updateDataAndProjectState(G5ApplicationId id, @Nullable ApplicationDataState dataState,
			@Nullable ApplicationProjectState projectState)
	{
		requireId(id);
		// swapStates replaces both values in one call on the entry; its return value is logged as
		// the previous state.
		ApplicationStateCache oldState = stateMap
				.computeIfAbsent(id, k -> new ApplicationStateCache())
				.swapStates(dataState, projectState);
		logger.trace("Data and project state cache updated: app={}, oldState={} newState={}:{}", id, oldState,
				dataState, projectState);
	}

	@Nonnull
	CacheKpi getCacheKpi()
	{
		return cacheKpi;
	}

	private static void requireId(G5ApplicationId id)
	{
		if (id == null)
		{
			throw new IllegalArgumentException("G5ApplicationId must not be null.");
		}
	}
}
