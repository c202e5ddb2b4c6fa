/*
 * Declares non-null getters for a configuration folder and two configuration files, one for a
 * Windows service and one for a macOS daemon; AppFiles extends it.
 */
package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/** Configuration files of the application. */
public interface AppConfigFiles {
  @NotNull
  File getAppConfFolder();

  @NotNull
  File getWinServiceConfigFile();

  @NotNull
  File getMacDaemonConfigFile();
}
