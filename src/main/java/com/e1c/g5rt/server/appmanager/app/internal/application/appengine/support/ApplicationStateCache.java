/*
 * Holds one application's cached data state and project state, with null meaning "not yet
 * computed". A single lock guards both fields. The compute methods load a value lazily by calling
 * the supplied getter while holding that lock, so concurrent callers wait for one load instead of
 * loading twice. They then record a hit, success or failure on the CacheKpi. The swap methods
 * replace values and return the previous ones, so callers can invalidate an entry by swapping in
 * null.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.time.StopWatch;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ApplicationStateCache {
	private static final Logger log = LoggerFactory.getLogger(ApplicationStateCache.class);

	/**
	 * Guards both fields for every read and write, including in toString.
	 */
	private final Object lock = new Object();
	private ApplicationDataState dataState;
	private ApplicationProjectState projectState;

	ApplicationStateCache() {
		this.dataState = null;
		this.projectState = null;
	}

	/**
	 * Also used by swapStates to return the replaced pair.
	 */
	ApplicationStateCache(ApplicationDataState dataState, ApplicationProjectState projectState) {
		this.dataState = dataState;
		this.projectState = projectState;
	}

	@Nullable
	ApplicationDataState getDataState() {
		synchronized (lock) {
			return dataState;
		}
	}

	@Nullable
	ApplicationProjectState getProjectState() {
		synchronized (lock) {
			return projectState;
		}
	}

	@Nullable
	ApplicationDataState swapDataState(ApplicationDataState newDataState) {
		synchronized (lock) {
			final ApplicationDataState result = this.dataState;
			this.dataState = newDataState;
			return result;
		}
	}

	@Nullable
	ApplicationProjectState swapProjectState(ApplicationProjectState newProjectState) {
		synchronized (lock) {
			final ApplicationProjectState result = this.projectState;
			this.projectState = newProjectState;
			return result;
		}
	}

	/**
	 * Replaces both fields in one critical section, so a reader holding the lock, such as
	 * toString, never sees one new and one old value. The result is a new cache holding the
	 * previous pair.
	 */
	@Nullable
	ApplicationStateCache swapStates(ApplicationDataState newDataState,
			ApplicationProjectState newProjectState) {
		final ApplicationProjectState oldProjectState;
		final ApplicationDataState oldDataState;
		synchronized (lock) {
			oldProjectState = this.projectState;
			oldDataState = this.dataState;

			this.dataState = newDataState;
			this.projectState = newProjectState;
		}
		return new ApplicationStateCache(oldDataState, oldProjectState);
	}

	/**
	 * Calls the getter only when the cached value is null or equal to staleValue. For example,
	 * with NEEDS_CONVERSION cached and NEEDS_CONVERSION as staleValue, it reloads and records a
	 * success. With UP_TO_DATE cached, it records a hit without calling the getter.
	 */
	@Nonnull
	ApplicationDataState computeDataState(Supplier<ApplicationDataState> dataStateGetter, G5ApplicationId application,
			CacheKpi cacheKpi, ApplicationDataState staleValue) {
		final ApplicationDataState oldDataState;
		final ApplicationDataState newDataState;
		StopWatch stopWatch = null;
		synchronized (lock) {
			oldDataState = this.dataState;
			if (this.dataState == null || this.dataState == staleValue) {
				stopWatch = StopWatch.newStartedInstance(TimeUnit.MILLISECONDS);
				try {
					this.dataState = dataStateGetter.get();
					stopWatch.stop();
				} catch (Throwable e) {
					cacheKpi.recordFailure(stopWatch.stop());
					throw e;
				}
			}
			newDataState = this.dataState;
		}
		// This mirrors the test inside the lock on the same old value, so stopWatch is always set
		// when the else branch reads it. KPI recording and logging happen outside the lock.
		if (oldDataState != null && oldDataState != staleValue) {
			cacheKpi.recordHit();
		} else {
			cacheKpi.recordSuccess(stopWatch.getElapsed());
			logCacheUpdate(application, cacheKpi, newDataState, stopWatch.getElapsed());
		}
		return newDataState;
	}

	/**
	 * Works like computeDataState, for the project state field.
	 */
	@Nonnull
	ApplicationProjectState computeProjectState(Supplier<ApplicationProjectState> projectStateGetter,
			G5ApplicationId application, CacheKpi cacheKpi, ApplicationProjectState staleValue) {
		final ApplicationProjectState oldProjectState;
		final ApplicationProjectState newProjectState;
		StopWatch stopWatch = null;
		synchronized (lock) {
			oldProjectState = this.projectState;
			if (this.projectState == null || this.projectState == staleValue) {
				stopWatch = StopWatch.newStartedInstance(TimeUnit.MILLISECONDS);
				try {
					this.projectState = projectStateGetter.get();
					stopWatch.stop();
				} catch (Throwable e) {
					cacheKpi.recordFailure(stopWatch.stop());
					throw e;
				}
			}
			newProjectState = this.projectState;
		}
		if (oldProjectState != null && oldProjectState != staleValue) {
			cacheKpi.recordHit();
		} else {
			cacheKpi.recordSuccess(stopWatch.getElapsed());
			logCacheUpdate(application, cacheKpi, newProjectState, stopWatch.getElapsed());
		}
		return newProjectState;
	}

	private void logCacheUpdate(G5ApplicationId application, CacheKpi cacheKpi, Object newState,
			long millis) {
		log.trace("Cache updated: app={}, oldState=null, newState={}, time millis={}, {}", application,
				newState, millis, cacheKpi);
	}

	@Override
	public String toString() {
		synchronized (lock) {
			return dataState + ":" + projectState;
		}
	}
}
