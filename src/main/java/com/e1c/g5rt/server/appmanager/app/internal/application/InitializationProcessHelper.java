package com.e1c.g5rt.server.appmanager.app.internal.application;

import org.springframework.stereotype.Component;

/**
 * The bean that {@link ApplicationInitializationProcessCleaner} is wired with; it holds no logic
 * of its own.
 */
@Component("AppManager.InitializationProcessHelper")
class InitializationProcessHelper {
}
