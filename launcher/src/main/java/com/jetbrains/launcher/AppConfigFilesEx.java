package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configuration files of a particular instance of an application.
 */
public interface AppConfigFilesEx extends AppConfigFiles, AppFixedFilesEx {

  /**
   * Returns a config file inside a config directory of currently running app.
   */
  @NotNull File getAppConfigFile(@NotNull String fileName);

  /**
   * Calculates a hash code for an app config directory identification.
   * @return hash code
   */
  int getAppConfigHash();

  /**
   * The config dir path as it was passed in, or null if there is none.
   */
  @Nullable String getAppConfigRawPath();

}
