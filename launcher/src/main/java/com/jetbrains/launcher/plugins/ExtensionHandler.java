/*
 * A callback that handles one launcher extension of type T with its plugin's context, and may
 * throw E.
 */
package com.jetbrains.launcher.plugins;

import com.jetbrains.launcher.LauncherExtension;

import org.jetbrains.annotations.NotNull;

public interface ExtensionHandler<T extends LauncherExtension, E extends Throwable> {
  void handle(@NotNull PluginContext pluginContext, @NotNull T launcherExtension) throws E;
}
