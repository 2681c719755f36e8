package com.e1c.g5rt.server.appmanager.app.internal.application.validation;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Has no members and only carries the non-null-by-default annotation.
 */
@ParametersAreNonnullByDefault
interface NonnullParametersMarker {
}
