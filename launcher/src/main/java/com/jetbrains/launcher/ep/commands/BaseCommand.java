/*
 * Runs launcher commands: run() picks the actual command, builds a launcher context for it and
 * hands that context to the subclass's doRun. Building the context reads the app config files and
 * config and resolves the app files. It checks the logs folder when the command uses it,
 * initializes logging, and writes diagnostic lines before the context is created. An
 * IllegalArgumentException falls back to running a Usage command, and an InitException is logged
 * and turns into ERROR. Argument parsing accepts only the names gathered by collectPossibleArgs,
 * each at most once.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppConfigFilesEx;
import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.AppFixedFiles;
import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherArgumentsParser;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherContextFactory;
import com.jetbrains.launcher.LauncherCoreContext;
import com.jetbrains.launcher.LauncherCoreContextFactory;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.UserMessageTransformer;
import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.lock.AppLockFactory;
import com.jetbrains.launcher.log.LogInitializer;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.log.SafeLogger;
import com.jetbrains.launcher.plugins.PluginManager;
import com.jetbrains.launcher.util.JavaInfoUtil;
import com.jetbrains.launcher.util.ManifestUtil;
import com.jetbrains.launcher.util.ProcessUtil;
import com.jetbrains.launcher.util.RuntimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base implementation for commands. Handles several common tasks, like logs initialization or usage printing.
 */
public abstract class BaseCommand implements Command {
  @NotNull private final SafeLogger LOG = new SafeLogger(Logger.getLogger(BaseCommand.class));

  @NotNull
  @Override
  public String getFullName() {
    return getName();
  }

  @NotNull
  @Override
  public String getOrderId() {
    // Commands that take part in ordering must override this; calling it on one that does not
    // throws.
    throw new UnsupportedOperationException();
  }

  @NotNull
  @Override
  public CommandType getType(@NotNull Arguments args) {
    return CommandType.USER_COMMAND;
  }

  @Override
  public boolean isAvailable(@NotNull Arguments args) {
    return true;
  }

  @Nullable
  @Override
  public Command findSubCommand(@NotNull String subCommandName, @NotNull Arguments args) {
    return null;
  }

  @NotNull
  @Override
  public LauncherExitCode run(@NotNull Arguments args) {
    // The default returns this, so a subclass can redirect execution to another command chosen
    // from the arguments.
    BaseCommand actualCommand = getActualCommand(args);
    try {
      try {
        return runCommand(actualCommand, args);
      }
      catch (IllegalArgumentException e) {
        LOG.safeError(e.getMessage());
        LOG.safeDebug("Wrong arguments: " + Arrays.toString(args.getCmdLine()));
        return runCommand(new Usage(actualCommand, null, true), args);
      }
    }
    catch (InitException e) {
      LOG.safeInitError(e);
      return LauncherExitCode.ERROR;
    }
  }

  @NotNull
  private static LauncherExitCode runCommand(@NotNull BaseCommand command, @NotNull Arguments args) throws InitException {
    return command.doRun(initLauncherContext(command, args));
  }

  @NotNull
  private static LauncherContextEx initLauncherContext(@NotNull BaseCommand command, @NotNull Arguments args) throws InitException {

    AppConfigFilesEx appConfigFiles = LauncherContextFactory.createAppConfigFiles(args.getAppFixedFiles());
    // The hash is read from the config files before the config is parsed and is only passed on to
    // createContext.
    int appConfigHash = appConfigFiles.getAppConfigHash();
    AppConfig appConfig = LauncherContextFactory.createAppConfig(appConfigFiles);
    AppFilesEx appFiles = LauncherContextFactory.createAppFiles(appConfigFiles, appConfig);
    AppName appName = appConfig.getAppName();
    RuntimeUtil.addRuntimeReplacements(appFiles, appName);

    File launcherLogsFolder = command.getLauncherLogsFolder(args, appConfig, appFiles);
    // The check runs before initLogs, so logging is never set up in a folder another running
    // application holds.
    if (command.readsFromOrWritesToLogsFolder()) {
      checkInstance(launcherLogsFolder, appFiles);
    }
    // True marks this as the first logging setup of the process; reinitialization through
    // initLogs(context) passes false.
    command.initLogs(args, appFiles, launcherLogsFolder, true);

    Logger log = Logger.getLogger(command.getClass());
    log.debug("JetLauncher process ID: " + ProcessUtil.getCurrentPidDescription());
    log.debug(UserMessageTransformer.transform("JetLauncher Java: " + JavaInfoUtil.printCurrentJavaInfo()));
    log.debug(appName.getCapitalizedName() + " home directory: " + appFiles.getAppHome().getAbsolutePath());
    log.debug("Command line: " + Arrays.toString(args.getCmdLine()));
    log.debug(UserMessageTransformer.transform("JetLauncher logs directory: " + launcherLogsFolder.getAbsolutePath()));
    // getLauncherVersion never throws, so an unreadable manifest does not stop startup.
    log.debug("JetLauncher version: " + getLauncherVersion());
    log.debug("Loaded launcher plugins: " + PluginManager.getInstance().getPluginNames());
    log.debug(UserMessageTransformer.transform(appName.getCapitalizedName() + " config folder: " + appConfigFiles.getAppConfFolder().getAbsolutePath()));

    LauncherCoreContext coreContext = LauncherCoreContextFactory.createCoreContext(args);
    return LauncherContextFactory.createContext(args, coreContext, appConfig, appFiles, appConfigHash);
  }

  @NotNull
  private static String getLauncherVersion() {
    try {
      return ManifestUtil.getVersion();
    }
    catch (IOException e) {
      // For example, an IOException reading the manifest logs "Unknown (java.io.IOException:
      // ...)".
      return "Unknown (" + e + ")";
    }
  }

  /**
   * Reinitializes logging with this command's mode and prefix, using the context's launcher logs
   * folder, and is not treated as the first command.
   */
  protected void initLogs(@NotNull LauncherContext context) throws InitException {
    AppFiles appFiles = context.getAppFiles();
    File appLogsFolder = appFiles.getLauncherLogsFolder();
    initLogs(context.getArguments(), appFiles, appLogsFolder, false);
  }

  private void initLogs(@NotNull Arguments args, @NotNull AppFixedFiles appFixedFiles, @NotNull File launcherLogsFolder, boolean firstCommand) throws InitException {
    LogInitializer.init(appFixedFiles, launcherLogsFolder, getLoggerMode(args), args.getLogLevel(), getLogPrefix(), firstCommand);
  }

  /**
   * The folder returned here feeds both the instance check and the log initialization.
   */
  @NotNull
  protected File getLauncherLogsFolder(@NotNull Arguments args, @NotNull AppConfig appConfig, @NotNull AppFiles appFiles) {
    return appFiles.getLauncherLogsFolder();
  }

  protected boolean readsFromOrWritesToLogsFolder() {
    return true;
  }

  private static void checkInstance(@NotNull final File launcherLogsFolder, @NotNull final AppFixedFiles appFixedFiles) throws InitException {

    RuntimeUtil.createDirIfNeededAndCheckItIsWritable(launcherLogsFolder, "logs directory");

    // The lock checker yields the home of the application holding the folder, or null. Null or
    // this application's own home passes.
    final File launcherHome = AppLockFactory.createLockChecker(launcherLogsFolder).getLauncherHome();
    if (launcherHome != null && !launcherHome.equals(appFixedFiles.getAppHome())) {
      throw new InitException("The specified launcher logs directory (" + launcherLogsFolder.getAbsolutePath() + ") is already in use by another running application: " + launcherHome.getAbsolutePath());
    }
  }

  @NotNull
  protected BaseCommand getActualCommand(@NotNull Arguments args) {
    return this;
  }

  @Nullable
  @Override
  public LauncherArgumentsParser.State next(@NotNull String arg) {
    // A fresh set is built per call, and later arguments go to the returned state, which consumes
    // names as they match.
    Set<String> possibleArgs = new HashSet<String>();
    collectPossibleArgs(possibleArgs);
    return new PossibleArgumentsBasedLauncherArgumentsParserState(possibleArgs).next(arg);
  }

  protected void collectPossibleArgs(@NotNull Set<String> possibleArgs) {
  }

  protected abstract  @NotNull LoggerMode getLoggerMode(@NotNull Arguments args);

  /**
   * For a full name of "start" the prefix is "[start] ".
   */
  protected @Nullable String getLogPrefix() {
    return "[" + getFullName() + "] ";
  }

  /**
   * This method should not be called externally! Use run() instead.
   *
   * @throws InitException when a critical error occurs
   */
  @NotNull
  protected abstract LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException;

  /**
   * Reinitializing first makes the run log with this command's mode and prefix even when the
   * context was built for another command.
   */
  @NotNull
  public final LauncherExitCode reinitLogsAndDoRun(@NotNull LauncherContextEx context) throws InitException {
    initLogs(context);
    return doRun(context);
  }

  @Override
  public void printStandaloneUsage(@NotNull UsagePrinter printer, @NotNull LauncherContext context) {
    printUsage(printer, context);
  }

  @NotNull
  protected String getComplexCommandUsageText() {
    // The hint names this command's full name, for example "call "help start" for details".
    return "call \"help " + getFullName() + "\" for details";
  }

  private static class PossibleArgumentsBasedLauncherArgumentsParserState implements LauncherArgumentsParser.State {
    @NotNull private final Set<String> myPossibleArgs;

    private PossibleArgumentsBasedLauncherArgumentsParserState(@NotNull Set<String> possibleArgs) {
      myPossibleArgs = possibleArgs;
    }

    @Nullable
    @Override
    public LauncherArgumentsParser.State next(@NotNull String arg) {
      // remove succeeds only on the first match, so with {"-a"} the arguments "-a" then "-a" give
      // this and then null, which rejects the repeat.
      return myPossibleArgs.remove(arg) ? this : null;
    }
  }
}
