/*
 * Gives file-name suffixes, default directory names and default settings for an application's
 * launch configuration. The dist suffix is built by appending the shared dist suffix, which gives
 * ".launch.config.dist".
 */
package com.jetbrains.launcher.constants;

import org.jetbrains.annotations.NotNull;

public interface AppConfigConstants {

  @NotNull
  String APP_CONFIG_FILE_NAME_SUFFIX = ".launch.config";
  @NotNull
  String APP_CONFIG_DIST_FILE_NAME_SUFFIX = APP_CONFIG_FILE_NAME_SUFFIX + CommonConstants.DIST_SUFFIX;
  @NotNull
  String DEFAULT_APP_CONFIG_FILE_NAME_SUFFIX = ".default.launch.config";

  @NotNull
  String DEFAULT_APP_DISPLAY_NAME = "application";
  @NotNull
  String DEFAULT_MAC_DAEMON_USER = "root";
  /**
   * Both timeouts are in seconds, so 300 means five minutes.
   */
  int DEFAULT_START_TIMEOUT_SECONDS = 300;
  int DEFAULT_STOP_TIMEOUT_SECONDS = 300;

  @NotNull
  String DEFAULT_BASE_DIR_NAME = ".";
  @NotNull
  String DEFAULT_APP_CONF_DIR_NAME = "conf";
  @NotNull
  String DEFAULT_APP_LIB_DIR_NAME = "lib";
  @NotNull
  String DEFAULT_APP_LOGS_DIR_NAME = "logs";
  @NotNull
  String DEFAULT_LAUNCHER_LOGS_DIR_NAME = ".";
}
