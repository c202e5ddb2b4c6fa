/*
 * Holds the app names file name and two keys, each paired with its fallback value on the line
 * below it.
 */
package com.jetbrains.launcher.constants;

import org.jetbrains.annotations.NotNull;

public interface AppNamesConstants {

  @NotNull String APP_NAMES_FILE_NAME = "app.names";

  @NotNull String APP_FILE_NAME = "app.file.name";
  @NotNull String DEFAULT_APP_FILE_NAME = "app";

  @NotNull String JET_SERVICE_FILE_NAME = "jetservice.file.name";
  @NotNull String DEFAULT_JET_SERVICE_FILE_NAME = "JetService";
}
