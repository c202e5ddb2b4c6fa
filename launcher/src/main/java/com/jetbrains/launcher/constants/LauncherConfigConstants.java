/*
 * Names of the launcher command and Java config files and the keys that belong to each.
 */
package com.jetbrains.launcher.constants;

import org.jetbrains.annotations.NotNull;

public interface LauncherConfigConstants {

  //cmd.config
  @NotNull String CMD_CONFIG_FILE_NAME = "launcher.cmd.config";

  @NotNull String CONFIGURE_COMMAND = "configure.command";
  @NotNull String START_COMMAND = "start.command";
  @NotNull String STATUS_COMMAND = "status.command";
  @NotNull String STOP_COMMAND = "stop.command";
  @NotNull String STOP_SOFT_COMMAND = "stop.soft.command";

  //config
  @NotNull String JAVA_CONFIG_FILE_NAME = "launcher.java.config";

  @NotNull String APP_WRAPPER_CLASS = "app.wrapper.class";

  /**
   * Ends with a dot, so it is a key prefix rather than a whole key; a full key is formed by
   * appending to it.
   */
  @NotNull String PROGRAM_ARG = "program.arg.";
}
