/*
 * Maps the simple names of AppConfigurator and AppStarter to their classes, building a new map on
 * each call, so these two classes can be looked up as entry points by name.
 */
package com.jetbrains.launcher.ep;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AppWrapperEntryPointsProvider implements EntryPointsProvider {

    @NotNull
    @Override
    public Map<String, Class<?>> getEntryPoints() {
        return new HashMap<String, Class<?>>() {{
            put(AppConfigurator.class.getSimpleName(), AppConfigurator.class);
            put(AppStarter.class.getSimpleName(), AppStarter.class);
        }};
    }
}
