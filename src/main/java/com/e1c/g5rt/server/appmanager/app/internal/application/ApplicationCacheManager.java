/*
 * Wraps an operation on one application so that the shared state cache matches its outcome, and
 * passes state changes on to registered listeners. Each method runs the caller's supplier first.
 * New states are written to ApplicationDataAndProjectStateCache and announced only after the
 * supplier returns. A failure, or any completion for the clear variants, evicts cached state
 * instead, so later reads no longer see the old value. The Runnable variants are adapted to the
 * Supplier ones through toSupplier.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationStateListener;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationStateListenerRegistry;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationDataAndProjectStateCache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationCacheManager")
public class ApplicationCacheManager implements ApplicationStateListenerRegistry
{
	private final ApplicationDataAndProjectStateCache stateCache;

	/**
	 * Copy-on-write, so notification loops iterate over a snapshot: a listener added during a loop
	 * is first called on the next change. The same listener added twice is called twice.
	 */
	private final List<ApplicationStateListener> listeners = new CopyOnWriteArrayList<>();

	@Autowired
	public ApplicationCacheManager(ApplicationDataAndProjectStateCache stateCache)
	{
		this.stateCache = stateCache;
	}

	@Override
	public void addListener(ApplicationStateListener listener)
	{
		listeners.add(listener);
	}

	public <T> T supplyAndClearCache(G5ApplicationId id, Supplier<T> supplier)
	{
		try
		{
			return supplier.get();
		}
		finally
		{
			// Runs whether the supplier returns or throws, so the whole entry for this id is
			// dropped in both cases.
			stateCache.evictState(id);
		}
	}

	public <T> T supplyAndCacheProjectState(G5ApplicationId id, ApplicationProjectState state,
			Supplier<T> supplier)
	{
		try
		{
			T result = supplier.get();

			// The cache is written only after the supplier has returned, so a failed operation
			// never records the requested state.
			stateCache.updateProjectState(id, state);

			for (ApplicationStateListener listener : listeners)
			{
				listener.onProjectStateChanged(id, state);
			}

			return result;
		}
		catch (Throwable e)
		{
			// the cached project state can no longer be trusted
			stateCache.evictProjectState(id);
			// The Throwable catch also covers failures in the cache update or in a listener; the
			// project state just stored is then evicted and the remaining listeners are skipped.
			// Rethrowing compiles because supplier.get declares no checked exceptions.
			throw e;
		}
	}

	public void runAndCacheStates(G5ApplicationId id, ApplicationDataState dataState,
			ApplicationProjectState projectState, Runnable action)
	{
		supplyAndCacheStates(id, dataState, projectState, toSupplier(action));
	}

	public <T> T supplyAndCacheStates(G5ApplicationId id, ApplicationDataState dataState,
			ApplicationProjectState projectState, Supplier<T> supplier)
	{
		try
		{
			T result = supplier.get();

			stateCache.updateDataAndProjectState(id, dataState, projectState);

			for (ApplicationStateListener listener : listeners)
			{
				// Each listener gets its data change and then its project change before the next
				// listener is called.
				listener.onDataStateChanged(id, dataState);
				listener.onProjectStateChanged(id, projectState);
			}

			return result;
		}
		catch (Throwable e)
		{
			// the cached states can no longer be trusted
			stateCache.evictState(id);
			// Unlike supplyAndCacheProjectState, a failure here evicts the whole entry, both data
			// and project state.
			throw e;
		}
	}

	public void runAndClearCache(G5ApplicationId id, Runnable action)
	{
		supplyAndClearCache(id, toSupplier(action));
	}

	@Nonnull
	private Supplier<Void> toSupplier(Runnable action)
	{
		// The supplier always yields null, which runAndCacheStates and runAndClearCache discard.
		return () -> {
			action.run();
			return null;
		};
	}
}
