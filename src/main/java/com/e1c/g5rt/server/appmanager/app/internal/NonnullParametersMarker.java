package com.e1c.g5rt.server.appmanager.app.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Marker interface annotated with {@link ParametersAreNonnullByDefault}.
 */
@ParametersAreNonnullByDefault interface NonnullParametersMarker {
}
