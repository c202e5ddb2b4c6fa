/*
 * Implements the "configure" command, which turns the application arguments into launcher
 * properties and JVM options, writes them into the app's config files and then hands configuration
 * to service extensions or to a separate configure process. doRun works out an optional new
 * launcher logs directory from the "logs-dir" and "launcher.logs-dir" properties. It takes a
 * CONFIGURE-state lock over the old and/or new logs directory and runs runUnderLock inside it.
 * Under the lock, dist config files are prepared, configureLauncher writes .launch.config and
 * .jvmoptions, a new context is created and doConfigure runs. With the launcher option no lock is
 * taken, unknown properties are errors and no configure process is started.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppConfigFiles;
import com.jetbrains.launcher.AppConfigFilesEx;
import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.AppFixedFiles;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitAction;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherContextFactory;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.LauncherExtension;
import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.configs.AppConfigImpl;
import com.jetbrains.launcher.configs.properties.AppConfigProperty;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.lock.AppLock;
import com.jetbrains.launcher.lock.AppLockFactory;
import com.jetbrains.launcher.lock.AppState;
import com.jetbrains.launcher.lock.CannotAcquireAppLockException;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.plugins.PluginManager;
import com.jetbrains.launcher.util.ConfiguringArgumentsParser;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.LauncherUtil;
import com.jetbrains.launcher.util.PropertiesUtil;
import com.jetbrains.launcher.util.RuntimeUtil;
import com.jetbrains.launcher.util.StringUtil;
import com.jetbrains.launcher.util.java.InvalidJvmOptionException;
import com.jetbrains.launcher.util.java.JvmOptionsMerger;
import com.jetbrains.launcher.util.java.JvmOptionsUtil;
import com.jetbrains.launcher.util.process.ProcessHandler;
import com.jetbrains.launcher.util.process.ProcessUtilEx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Configure extends BaseCommand {
  @NotNull
  public static final String NAME = "configure";

  /**
   * Extension point read by doConfigure: each loaded extension whose getServiceConfigFile is an
   * existing file gets configureService, and the first non-null exit code it returns ends the
   * command with that code; null lets the next extension or the default configure process run.
   */
  public interface ServiceConfig extends LauncherExtension {
    @NotNull
    File getServiceConfigFile(@NotNull AppConfigFiles appFiles);

    @Nullable
    LauncherExitCode configureService(@NotNull LauncherContextEx context) throws InitException;
  }

  @NotNull
  private final Logger LOG = Logger.getLogger(Configure.class);

  /**
   * When set, getFullName becomes "<parent> configure" and printUsage refers to the plain
   * "configure" command instead of describing it.
   */
  @Nullable
  private final String myParentCommandName;

  public Configure() {
    this(null);
  }

  public Configure(@Nullable String parentCommandName) {
    myParentCommandName = parentCommandName;
  }

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  public String getFullName() {
    return myParentCommandName == null ? getName() : myParentCommandName + " " + getName();
  }

  @Override
  @NotNull
  public String getOrderId() {
    return "b";
  }

  @NotNull
  @Override
  protected File getLauncherLogsFolder(@NotNull Arguments args, @NotNull AppConfig appConfig, @NotNull AppFiles appFiles) {
    // Prefers the logs directory requested in the arguments so the logger writes there from the
    // start; any parse or path failure is swallowed and falls back to the base folder, because
    // doRun re-evaluates the same properties and reports an IOException itself.
    try {
      final File newLauncherLogsDir = getNewLauncherLogsDir(appConfig, appFiles, getArgumentsParser(args).getProperties());
      if (newLauncherLogsDir != null) {
        return newLauncherLogsDir;
      }
    } catch (Exception ignore) {
    }
    return super.getLauncherLogsFolder(args, appConfig, appFiles);
  }

  @Nullable
  private static File getNewLauncherLogsDir(@NotNull AppConfig appConfig, @NotNull AppFiles appFiles, @NotNull Map<String, String> properties) throws IOException {
    final String logsDir = properties.get("logs-dir");
    final String launcherLogsDir = properties.get("launcher.logs-dir");
    // Null means the logs location is not being changed; a value is returned as soon as either
    // property is given.
    if (logsDir == null && launcherLogsDir == null) return null;
    // Each missing part falls back to the configured path and then to a literal default, e.g. only
    // launcher.logs-dir=launcher given uses the configured app logs path (or "logs") as the outer
    // path and "launcher" as the inner one.
    return appFiles.resolvePath(appFiles.resolvePath(StringUtil.notNullize(logsDir, appConfig.getAppLogsDirPath(), "logs")),
                                StringUtil.notNullize(launcherLogsDir, appConfig.getLauncherLogsDirPath(), "."));
  }

  @NotNull
  @Override
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    return LoggerMode.LAUNCHER;
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
    Arguments args = context.getArguments();
    // The command needs at least one argument; an empty list is rejected before any lock or file
    // work.
    if (args.getApplicationArguments().isEmpty()) {
      throw new IllegalArgumentException();
    }
    AppFiles appFiles = context.getAppFiles();
    final ConfiguringArgumentsParser argsParser = getArgumentsParser(args);
    final File newLauncherLogsFolder;
    try {
      newLauncherLogsFolder = getNewLauncherLogsDir(context.getAppConfig(), appFiles, argsParser.getProperties());
    }
    catch (IOException e) {
      ExceptionUtil.logError(LOG, "Failed to configure JetLauncher", e);
      return LauncherExitCode.ERROR;
    }
    // The folder currently in use, before any change requested by the arguments, so the lock and
    // the later copy can compare old against new.
    final File oldLauncherLogsFolder = appFiles.getLauncherLogsFolder();
    final AppLock appLock = createConfigureAppLock(args, appFiles, oldLauncherLogsFolder, newLauncherLogsFolder);
    try {
      return AppLockFactory.withLock(appLock, AppState.CONFIGURE, new InitAction() {
        @NotNull
        @Override
        public LauncherExitCode run() throws InitException {
          return runUnderLock(context, argsParser, newLauncherLogsFolder);
        }
      });
    }
    catch (CannotAcquireAppLockException e) {
      // Picks the error text: if the logs directory is moving and the new location's lock is held,
      // another launcher uses that directory; otherwise the usual illegal-state message for
      // CONFIGURE is logged.
      if (isNewLauncherLogsDirectory(oldLauncherLogsFolder, newLauncherLogsFolder) &&
          createAppLock(appFiles, newLauncherLogsFolder).isLocked()) {
        LOG.error("Failed to set logs directory to \"" + newLauncherLogsFolder.getAbsolutePath() + "\": some launcher process is now running using that directory");
      }
      else {
        LOG.error(context.getIllegalAppStateErrorText(AppState.CONFIGURE));
      }
      return LauncherExitCode.ILLEGAL_STATE;
    }
  }

  // When the logs directory moves, both the old and the new location are locked
  private static AppLock createConfigureAppLock(@NotNull Arguments args, @NotNull AppFixedFiles appFixedFiles, @NotNull File oldLauncherLogsFolder, @Nullable File newLauncherLogsFolder) {
    // Launcher-only configuration runs without a lock.
    if (args.containsLauncherOption()) return AppLockFactory.createNoLock();
    // No new directory, or the same one: only the current folder is locked.
    if (!isNewLauncherLogsDirectory(oldLauncherLogsFolder, newLauncherLogsFolder)) return createAppLock(appFixedFiles, oldLauncherLogsFolder);
    // The old folder does not exist as a directory, so only the new location is locked.
    if (!oldLauncherLogsFolder.isDirectory()) return createAppLock(appFixedFiles, newLauncherLogsFolder);
    return AppLockFactory.createCompositeLock(createAppLock(appFixedFiles, oldLauncherLogsFolder), createAppLock(appFixedFiles, newLauncherLogsFolder));
  }

  @Contract("_, null -> false")
  private static boolean isNewLauncherLogsDirectory(@NotNull File oldLauncherLogsFolder, @Nullable File newLauncherLogsFolder) {
    // Null counts as "not new"; File.equals compares paths, so two different spellings of one
    // directory are treated as a move.
    return newLauncherLogsFolder != null && !newLauncherLogsFolder.equals(oldLauncherLogsFolder);
  }

  @NotNull
  private static AppLock createAppLock(@NotNull AppFixedFiles appFixedFiles, @NotNull File launcherLogsFolder) {
    return AppLockFactory.createLock(launcherLogsFolder, appFixedFiles);
  }

  @NotNull
  private LauncherExitCode runUnderLock(@NotNull LauncherContextEx context,
                                        @NotNull ConfiguringArgumentsParser argsParser,
                                        @Nullable File newLauncherLogsFolder) throws InitException {
    // Dist files are prepared first so the .dist copies used by configureLauncher are present.
    Run.prepareConfigDistFiles(context, LOG);
    if (!configureLauncher(context, argsParser, newLauncherLogsFolder)) {
      return LauncherExitCode.ERROR;
    }
    // A fresh context is built after the config files were written, so extensions and the
    // configure process run with the new settings.
    return doConfigure(LauncherContextFactory.createContext(context));
  }

  @NotNull
  private LauncherExitCode doConfigure(@NotNull LauncherContextEx context) throws InitException {
    final AppFilesEx appFiles = context.getAppFiles();
    final PluginManager pluginManager = PluginManager.getInstance();
    for (ServiceConfig serviceConfig : pluginManager.loadExtensions(ServiceConfig.class)) {
      if (serviceConfig.getServiceConfigFile(appFiles).isFile()) {
        final LauncherExitCode code = serviceConfig.configureService(context);
        if (code != null) {
          return code;
        }
      }
    }

    final Arguments args = context.getArguments();
    // With the launcher option the work ends here, before any external configure process is
    // started.
    if (args.containsLauncherOption()) {
      return LauncherExitCode.OK;
    }
    try {
      // A null process from the agent facade means it could not be started and maps to ERROR.
      final Process configureProcess = context.createAgentFacade().startConfigureProcess(args);
      if (configureProcess == null) {
        return LauncherExitCode.ERROR;
      }
      // The child's output is routed to this logger; finish runs in the finally block even when
      // waiting is interrupted.
      final ProcessHandler processHandler =
        ProcessUtilEx.toLog(ProcessHandler.builder(configureProcess), LOG).build();
      processHandler.start();
      try {
        int exitCode = configureProcess.waitFor();
        LOG.debug("Configuration process finished with exit code " + exitCode);
        // The child's numeric exit code is converted to a launcher exit code and returned as the
        // command result.
        return LauncherUtil.getLauncherExitCode(exitCode);
      } catch (InterruptedException e) {
        ExceptionUtil.logError(LOG, e);
        return LauncherExitCode.ERROR;
      } finally {
        processHandler.finish();
      }
    }
    catch (Exception e) {
      ExceptionUtil.logError(LOG, "Failed to start configuration process", e);
      return LauncherExitCode.ERROR;
    }
  }

  private boolean configureLauncher(@NotNull LauncherContext context, @NotNull ConfiguringArgumentsParser argsParser, @Nullable File newLauncherLogsFolder) {
    final Arguments args = context.getArguments();
    try {
      // Collects only properties the launcher knows, converted to their raw file form.
      final Map<String, String> newLauncherProperties = new HashMap<String, String>();
      final boolean isLauncherOnly = args.containsLauncherOption();

      final Map<String, AppConfigProperty> allConfigProperties = AppConfigImpl.getAllProperties();
      for (Map.Entry<String, String> entry : argsParser.getProperties().entrySet()) {
        final String propertyName = entry.getKey();
        final AppConfigProperty configProperty = allConfigProperties.get(propertyName);
        // Unknown names are left for the application in normal mode but fail the whole configure
        // step in launcher-only mode.
        if (configProperty == null) {
          if (isLauncherOnly) {
            throw new InitException("Unknown JetLauncher property: " + propertyName);
          }
        }
        else {
          // May throw when the property does not apply to these arguments; the catch below turns
          // that into a false result.
          configProperty.checkIsApplicable(args);
          newLauncherProperties.put(propertyName, configProperty.toRawValue(context, entry.getValue()));
        }
      }

      final AppConfigFilesEx appFiles = context.getAppFiles();

      // The file is touched only when at least one known property was given; runtime files move to
      // a new logs folder first, so a copy failure leaves .launch.config unchanged.
      if (!newLauncherProperties.isEmpty()) {
        copyRuntimeFilesIfNeeded(context, newLauncherLogsFolder);
        
        final File launchConfigFile = appFiles.getAppConfigFile(".launch.config");
        // A missing .launch.config is first created from its .dist copy so the new values are
        // merged into the full template.
        if (!launchConfigFile.isFile()) {
          final File launchConfigDistFile = appFiles.getAppConfigFile(".launch.config.dist");
          LauncherUtil.copy(launchConfigDistFile, launchConfigFile, null);
        }

        PropertiesUtil.fixPropertyValues(launchConfigFile, newLauncherProperties);
      }

      // JVM options apply only to Java applications; they pass through the merger first, which
      // throws on an invalid option.
      if (args.isJavaApplication()) {
        final List<String> jvmOptions = mergeJvmOptions(argsParser.getJvmOptions());
        if (!jvmOptions.isEmpty()) {
          final File jvmOptionsFile = appFiles.getAppConfigFile(".jvmoptions");
          // As with .launch.config, a missing .jvmoptions is seeded from .jvmoptions.dist before
          // the options are written.
          if (!jvmOptionsFile.isFile()) {
            final File jvmOptionsDistFile = appFiles.getAppConfigFile(".jvmoptions.dist");
            LauncherUtil.copy(jvmOptionsDistFile, jvmOptionsFile, null);
          }
          JvmOptionsUtil.fixJvmOptions(jvmOptionsFile, jvmOptions);
        }
      }

      return true;
    }
    catch (Exception e) {
      ExceptionUtil.logError(LOG, "Failed to configure JetLauncher", e);
      return false;
    }
  }

  /**
   * Copies each runtime file of the current logs folder into the new folder under the same name;
   * nothing happens when no new folder was requested or it equals the current one.
   */
  private void copyRuntimeFilesIfNeeded(@NotNull LauncherContext context, @Nullable File newLauncherLogsFolder) throws IOException {
    if (newLauncherLogsFolder == null) return;

    final AppFiles oldAppFiles = context.getAppFiles();
    if (newLauncherLogsFolder.equals(oldAppFiles.getLauncherLogsFolder())) return;

    for (File oldRuntimeFile : RuntimeUtil.getAllAppRuntimeFiles(oldAppFiles)) {
      LauncherUtil.copy(oldRuntimeFile, new File(newLauncherLogsFolder, oldRuntimeFile.getName()), null);
    }
  }

  @NotNull
  private static ConfiguringArgumentsParser getArgumentsParser(@NotNull final Arguments args) {
    // Built from the same Arguments in getLauncherLogsFolder and doRun, so both read the same
    // property map; the flags depend on the launcher option and on whether the application is
    // Java.
    return new ConfiguringArgumentsParser(args.getApplicationArguments(),
                                          args.getPathResolver(),
                                          !args.containsLauncherOption(),
                                          args.isJavaApplication());
  }

  @NotNull
  private static List<String> mergeJvmOptions(@NotNull List<String> jvmOptions) throws InvalidJvmOptionException {
    // Options go through JvmOptionsMerger and come back in raw form, ready for fixJvmOptions.
    final JvmOptionsMerger jvmOptionsMerger = new JvmOptionsMerger(null);
    jvmOptionsMerger.addJvmOptions(jvmOptions);
    return jvmOptionsMerger.getRawJvmOptions();
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    // Top-level use gets a description; as a subcommand it only refers to the plain "configure"
    // command.
    if (myParentCommandName == null) {
      printer.print(getFullName(), "configures " + context.getAppConfig().getAppName().getName() + ", " + getComplexCommandUsageText());
    }
    else {
      printer.print(getFullName(), "same as \"" + NAME + "\" command");
    }
  }

  @Override
  public void printStandaloneUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    final Arguments args = context.getArguments();
    final boolean isJavaApp = args.isJavaApplication();
    final String appName = context.getAppConfig().getAppName().getName();
    // The JVM options text and the -J line are shown only for Java applications; the .jvmoptions
    // path is shown relative to the app home.
    printer.print(getFullName() + " <argument1> <argument2> ...", "configures " + appName + " properties" + (isJavaApp ? " and JVM options" : ""));
    ConsoleLogger.error("Arguments can be the following:");
    ConsoleLogger.error();
    printer.print("--<property name>=<property value>", "changes the value of the specified property");
    printer.print("--<property name> <property value>", "changes the value of the specified property");
    printer.print("-f <properties file path>", "reads the properties from the specified file and applies its values");
    if (isJavaApp) {
      AppConfigFilesEx appFiles = context.getAppFiles();
      String jvmOptionsFileRelPath = FileUtil.getRelativePath(appFiles.getAppHome(), appFiles.getAppConfigFile(".jvmoptions"));
      printer.print("-J<JVM option>", "adds the specified JVM option to the " + appName + " JVM options list, see additional comments in the \"" + jvmOptionsFileRelPath + "\" file");
      Run.printAdHocJvmOptionsInfo();
    }
    // Extra explanation lines are written through ConsoleLogger.error, next to the printer's
    // lines.
    ConsoleLogger.error("Use \"--launcher\" option to configure the launcher only and not pass the specified properties to " + appName);
    ConsoleLogger.error();
  }
}
