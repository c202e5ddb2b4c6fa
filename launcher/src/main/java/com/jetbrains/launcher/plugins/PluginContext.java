/*
 * Exposes a plugin's name, home directory and library folder, each declared non-null.
 */
package com.jetbrains.launcher.plugins;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface PluginContext {
  @NotNull
  String getPluginName();

  @NotNull
  File getPluginHome();

  @NotNull
  File getPluginLibFolder();
}
