/*
 * Declares a supplier of entry-point classes keyed by name.
 */
package com.jetbrains.launcher.ep;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface EntryPointsProvider {
    @NotNull
    Map<String, Class<?>> getEntryPoints();
}
