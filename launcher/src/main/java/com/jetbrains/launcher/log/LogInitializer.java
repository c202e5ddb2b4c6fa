/*
 * Configures log4j from a logger mode. It collects a property map holding the logs directory, log
 * file name, app file name, console level and prefix. The map and the mode are stored in
 * LoggersEx, the map is copied into system properties, and a LoggerContext is pointed at the
 * mode's config resource. On the first init it also builds a second context kept in the
 * ProcessContext, writes start and finish markers through it, and registers a Destroyer step that
 * stops it. reinit replaces only the logs directory, reusing the stored mode and properties, and
 * reconfigures both contexts.
 */
package com.jetbrains.launcher.log;

import com.jetbrains.launcher.AppFixedFiles;
import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LogLevel;
import com.jetbrains.launcher.ProcessContext;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.RuntimeUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogInitializer {

  /**
   * Names of the system properties handed to the log4j config file; their values come from the map
   * built in init or reinit.
   */
  @NotNull
  private static final String LAUNCHER_LOGS_DIR_PROP = "launcher_logs_dir";
  @NotNull
  private static final String LAUNCHER_LOG_FILE_NAME_PROP = "launcher_log_file_name";
  @NotNull
  private static final String LAUNCHER_APP_FILE_NAME_PROP = "launcher_app_file_name";
  @NotNull
  private static final String LAUNCHER_CONSOLE_LOG_LEVEL_PROP = "launcher_console_log_level";
  @NotNull
  private static final String LAUNCHER_LOG_PREFIX_PROP = "launcher_log_prefix";

  /**
   * Key for a second LoggerContext, separate from the one LoggerContextSelector serves. It starts
   * with the default console-only configuration and is then reconfigured together with the main
   * context.
   */
  @NotNull
  private static final ProcessContext.Key<LoggerContext> LOGGER_CONTEXT_COPY_KEY = new ProcessContext.Key<LoggerContext>() {
    @Override
    @NotNull
    public LoggerContext createDefaultValue() {
      return LoggerContextSelector.createLogContext();
    }
  };

  private LogInitializer() {
  }

  public static void init(@NotNull AppFixedFiles appFiles,
                          @NotNull File launcherLogsFolder,
                          @NotNull LoggerMode mode,
                          @NotNull LogLevel logLevel,
                          @Nullable String logPrefix,
                          boolean firstInit) throws InitException {
    Map<String, String> logProperties = new HashMap<String, String>();
    // The finally block stores the mode and whatever properties were collected even when
    // checkLogsFolder throws InitException. LoggersEx is therefore initialized with a partial map
    // before the exception propagates.
    try {
      logProperties.put(LAUNCHER_LOGS_DIR_PROP, checkLogsFolder(launcherLogsFolder, mode));

      final String appFileName = appFiles.getAppFileName();
      logProperties.put(LAUNCHER_APP_FILE_NAME_PROP, appFileName);
      // A null pattern from the mode stays null here and is later cleared from system properties
      // in setupLog4j.
      logProperties.put(LAUNCHER_LOG_FILE_NAME_PROP, prepareLogFileName(mode.getLogFileName(), appFileName));

      logProperties.put(LAUNCHER_CONSOLE_LOG_LEVEL_PROP, logLevel.name());
      // A null prefix is stored as an empty string, so this property is set rather than cleared.
      logProperties.put(LAUNCHER_LOG_PREFIX_PROP, logPrefix != null ? logPrefix : "");
    } finally {
      LoggersEx.init(mode, logProperties);
      Loggers.init(logLevel);
    }

    // Applies the new properties to the context returned by LoggerContext.getContext.
    setupLog4j();

    // Only the first init creates the copy context, writes the start marker and registers its
    // shutdown; later calls only reconfigure.
    if (firstInit) {
      LogManager.getRootLogger().trace("================================================================ (start)");

      // getOrCreateValue builds the copy through createLogContext on first access; the next line
      // points it at the same config file as the main context.
      final LoggerContext loggerContextCopy = ProcessContext.get().getOrCreateValue(LOGGER_CONTEXT_COPY_KEY);
      setupLog4j(loggerContextCopy);
      Destroyer.get().addStep(new Runnable() {
        @Override
        public void run() {
          // Silences the selector's context first; the finish marker is then written through the
          // copy, which is stopped straight after.
          LoggerContextSelector.INSTANCE.muteLoggers();
          loggerContextCopy.getRootLogger().trace("================================================================ (finish)");
          loggerContextCopy.stop();
        }
      });
      // Marked initialized only after the copy context and its shutdown step are in place.
      LoggersEx.setInitialized();
    }
  }

  @Nullable
  private static String checkLogsFolder(@NotNull File logsFolder,
                                        @NotNull LoggerMode mode) throws InitException {
    // When the mode needs no logs folder, the result is null, no directory is created or checked,
    // and the property is later cleared.
    return mode.isLogsFolderNeeded() ? checkAndGetLogsDirectoryProperty(logsFolder) : null;
  }

  /**
   * @return replaces application file name in logFileName pattern @APP_FILE_NAME@
   */
  @Nullable
  private static String prepareLogFileName(@Nullable String logFileName, @NotNull String appFileName) {
    return logFileName == null ? null : logFileName.replace(LoggerMode.Constants.APP_FILE_NAME_PLACE_HOLDER, appFileName);
  }

  /**
   * Needs a prior init, since the mode and properties are read back from LoggersEx. The map is
   * copied so that the stored one changes only through LoggersEx.init.
   */
  public static void reinit(@NotNull File newLauncherLogsFolder) throws InitException {
    LoggerMode loggerMode = LoggersEx.getLoggerMode();
    Map<String, String> logProperties = new HashMap<String, String>(LoggersEx.getLogProperties());

    logProperties.put(LAUNCHER_LOGS_DIR_PROP, checkLogsFolder(newLauncherLogsFolder, loggerMode));

    LoggersEx.init(loggerMode, logProperties);
    setupLog4j();

    // Uses getValue rather than getOrCreateValue, so the copy is reconfigured only if a first init
    // created it.
    LoggerContext loggerContextCopy = ProcessContext.get().getValue(LOGGER_CONTEXT_COPY_KEY);
    if (loggerContextCopy != null) {
      setupLog4j(loggerContextCopy);
    }
  }

  @NotNull
  private static String checkAndGetLogsDirectoryProperty(@NotNull File logsFolder) throws InitException {
    // Throws InitException if the directory can't be created or written. Otherwise the path gets a
    // trailing separator, so "logs" becomes "logs/" on Unix and a file name can be appended to it
    // directly.
    RuntimeUtil.createDirIfNeededAndCheckItIsWritable(logsFolder, "logs directory");
    String logsProperty = logsFolder.getPath();
    if (!logsProperty.endsWith(File.separator)) {
      logsProperty += File.separator;
    }
    return logsProperty;
  }

  //call this method when logger repository data is changed and new appenders are needed to be start logging immediately
  public static synchronized void setupLog4j() {
    setupLog4j(LoggerContext.getContext());
  }

  /**
   * Both overloads are static synchronized on the same class lock, so system property writes and
   * reconfiguration from different callers don't interleave.
   */
  private static synchronized void setupLog4j(@NotNull LoggerContext loggerContext) {
    //passing properties to log4j configuration file
    for (Map.Entry<String, String> property : LoggersEx.getLogProperties().entrySet()) {
      String value = property.getValue();
      // A null value clears the property, so a value left over from an earlier init doesn't reach
      // the config.
      if (value == null) {
        System.clearProperty(property.getKey());
      } else {
        System.setProperty(property.getKey(), value);
      }
    }

    InputStream res = null;
    URL url = null;
    try {
      res = LogInitializer.class.getClassLoader().getResourceAsStream(LoggersEx.getLoggerMode().getConfigFileName());
      url = LogInitializer.class.getClassLoader().getResource(LoggersEx.getLoggerMode().getConfigFileName());
      // setConfigLocation makes the context reconfigure from that URI, picking up the system
      // properties set above.
      loggerContext.setConfigLocation(url.toURI());
    } catch (URISyntaxException e) {
      // A resource URL that is not a valid URI becomes an unchecked IllegalStateException.
      throw new IllegalStateException("Invalid log4j2 file configuration URL " + url, e);
    } finally {
      FileUtil.close(res);
    }
  }

}
