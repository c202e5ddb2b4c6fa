/*
 * Declares file locations and settings that launcher code needs beyond AppFixedFiles: a wrapper
 * library folder, config resources looked up by name, and a plugin protocol version.
 */
package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface AppFixedFilesEx extends AppFixedFiles {
  @NotNull String APP_WRAPPER_DIR_NAME = "app-wrapper";

  @NotNull
  File getAppWrapperLibFolder();

  @NotNull
  Resource resolveLauncherConfigFile(@NotNull String name);

  @NotNull
  Resource resolveLauncherAppConfigFile(@NotNull String name);

  int getIntelliJPluginProtocolVersion();
}
