package com.e1c.g5rt.server.appmanager.app.internal.users;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Parameters in this type's scope are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
interface NonnullDefaults {

}
