package com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Carries the non-null parameter default and declares no methods.
 */
@ParametersAreNonnullByDefault
interface NonnullParameters {
  // marker
}
