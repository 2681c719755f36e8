package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Declares no members; only the annotation it carries matters.
 */
@ParametersAreNonnullByDefault
interface NonnullParametersMarker {}
