/*
 * Immutable holder of an ApplicationScope. Its factory methods each return a new filter instead of
 * changing this one.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationScope;
import com.e1c.g5rt.utils.common.G5Preconditions;

public final class ArchiveFilter {

	public final ApplicationScope type;

	private ArchiveFilter(ApplicationScope type) {
		this.type = type;
	}

	@Nonnull
	public static ArchiveFilter withDefaultType() {
		return new ArchiveFilter(ApplicationScope.DEFAULT);
	}

	@Nonnull
	public ArchiveFilter withType(ApplicationScope type) {
		// Unlike the other factories, this one rejects a null scope through the precondition
		// check; the current filter's scope plays no part.
		return new ArchiveFilter(G5Preconditions.checkArgumentNotNull(type));
	}

	@Nonnull
	public ArchiveFilter withAlternateType() {
		return new ArchiveFilter(ApplicationScope.ALTERNATE);
	}

}
