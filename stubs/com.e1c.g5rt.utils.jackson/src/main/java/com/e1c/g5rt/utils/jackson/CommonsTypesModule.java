package com.e1c.g5rt.utils.jackson;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Stand-in: the Jackson module for the server's common types; the values the application manager writes
 * with it need no custom serializers, so it registers none.
 */
public class CommonsTypesModule extends SimpleModule {
    private static final long serialVersionUID = 1L;

    /** Creates the module. */
    public CommonsTypesModule() {
        super("CommonsTypesModule");
    }
}
