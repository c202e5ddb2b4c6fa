/*
 * Pairs each logging mode with a log4j configuration resource name and an optional log file name;
 * a null log file marks the console-only modes, which is exactly what isLogsFolderNeeded reports.
 */
package com.jetbrains.launcher.log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum LoggerMode {
  LAUNCHER("launcher-log4j.xml", "launcher.log"),
  LAUNCHER_APP("launcher-app-log4j.xml", "launcher.log"),
  /**
   * The returned name still contains the placeholder text; nothing in this enum substitutes it.
   */
  APP_WRAPPER("launcher-log4j.xml", Constants.APP_FILE_NAME_PLACE_HOLDER + "-wrapper.log"),
  CONSOLE_ONLY("launcher-console-log4j.xml", null),
  CONSOLE_ERROR_ONLY("launcher-console-error-only-log4j.xml", null);

  public static class Constants {
    @NotNull public static final String APP_FILE_NAME_PLACE_HOLDER = "@APP_FILE_NAME@";
  }

  @NotNull private final String myConfigFile;
  @Nullable private final String myLogFile;

  LoggerMode(@NotNull String configFile, @Nullable String logFile) {
    myConfigFile = configFile;
    myLogFile = logFile;
  }

  @NotNull
  public String getConfigFileName() {
    return myConfigFile;
  }

  @Nullable
  public String getLogFileName() {
    return myLogFile;
  }

  public boolean isLogsFolderNeeded() {
    return myLogFile != null;
  }
}
