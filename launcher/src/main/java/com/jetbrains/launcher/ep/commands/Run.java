/*
 * Implements the run command, which starts the application in the current console. doRun first
 * refuses to start if any application state is already recorded. It then takes an app lock in the
 * RUN state and, while holding it, refreshes the config dist files, installs a Windows console
 * close handler for console runs and hands off to AgentRunner. Refreshing a dist file copies the
 * launcher-side text over the app's copy; if the app's copy differs, it is first backed up and a
 * warning is logged. The static helpers are non-private, so they can be called without an
 * instance.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitAction;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.Resource;
import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.UserMessageTransformer;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.lock.AppLockFactory;
import com.jetbrains.launcher.lock.AppState;
import com.jetbrains.launcher.lock.CannotAcquireAppLockException;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.run.AgentRunner;
import com.jetbrains.launcher.run.UpToDateLauncherContext;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.StringUtil;
import com.jetbrains.launcher.util.WindowsConsoleHandler;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Run extends BaseCommand {
  @NotNull private static final String NAME = "run";
  @NotNull private static final String FROM_SERVICE = "from-service";
  
  @NotNull private final Logger LOG = Logger.getLogger(Run.class);

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  public String getOrderId() {
    return "d";
  }

  @Override
  protected void collectPossibleArgs(@NotNull Set<String> possibleArgs) {
    // Adds from-service to the caller-supplied set of arguments this command accepts.
    possibleArgs.add(FROM_SERVICE);
  }

  @Override
  @NotNull
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    return LoggerMode.LAUNCHER_APP;
  }

  @Nullable
  @Override
  protected String getLogPrefix() {
    return null;
  }

  @Override
  @NotNull
  protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
    final AppName appName = context.getAppConfig().getAppName();
    // This check runs before the lock is created, so an app in an existing state is rejected
    // without touching the lock.
    LauncherExitCode error = checkState(context, appName, LOG);
    if (error != null) {
      return error;
    }

    // The same wrapped context is used to create the lock and to build the AgentRunner, so both
    // work from one context.
    final UpToDateLauncherContext upToDateContext = new UpToDateLauncherContext(context);

    try {
      // withLock runs the action under the lock for AppState.RUN and returns the action's exit
      // code. If the lock cannot be acquired, the catch below maps that to ILLEGAL_STATE.
      return AppLockFactory.withLock(AppLockFactory.createLock(upToDateContext), AppState.RUN, new InitAction() {
        @Override
        @NotNull
        public LauncherExitCode run() throws InitException {
          // Dist files are refreshed while the lock is held and before the agent starts.
          prepareConfigDistFiles(context, LOG);

          final Arguments args = context.getArguments();
          if (args.isConsole()) {
            setConsoleCtrlCloseHandlerIfNeeded(context, LOG);
          }

          LOG.info("Starting " + appName.getName() + "...");
          return new AgentRunner(upToDateContext).run();
        }
      });
    }
    catch (CannotAcquireAppLockException e) {
      LOG.error(context.getIllegalAppStateErrorText(AppState.RUN));
      return LauncherExitCode.ILLEGAL_STATE;
    }
  }

  @Nullable
  public static LauncherExitCode checkState(@NotNull final LauncherContextEx context,
                                            @NotNull final AppName appName,
                                            @NotNull final Logger log) throws InitException {
    final AppState state = context.getAppState();
    // Any non-null state is treated as illegal for run, whatever its value. A null state means
    // nothing is recorded, and returning null tells the caller to go on.
    if (state != null) {
      log.error(state.getIllegalAppStateErrorText(AppState.RUN, appName));
      return LauncherExitCode.ILLEGAL_STATE;
    }

    return null;
  }

  static void prepareConfigDistFiles(@NotNull LauncherContext context, @NotNull Logger log) {
    AppFilesEx appFiles = context.getAppFiles();
    // The launch config dist file is always processed; the JVM options dist file is processed only
    // for Java applications.
    prepareConfigDistFile(appFiles, ".launch.config.dist", log);
    
    Arguments args = context.getArguments();
    if (args.isJavaApplication()) {
      prepareConfigDistFile(appFiles, ".jvmoptions.dist", log);
    }
  }

  private static void prepareConfigDistFile(@NotNull AppFilesEx appFiles,
                                            @NotNull String configDistFileNameSuffix,
                                            @NotNull Logger log) {
    Resource launcherConfigDistFile = appFiles.resolveLauncherAppConfigFile(configDistFileNameSuffix);
    // If the launcher-side file is missing, only a debug line is logged and the app's copy is left
    // as it is.
    if (!launcherConfigDistFile.exists()) {
      log.debug("Failed to update config dist file: original config dist file is not found: "
                       + launcherConfigDistFile.getURL().toExternalForm());
      return;
    }

    try {
      final String launcherConfigDistFileContent = FileUtil.loadText(launcherConfigDistFile.getURL());
      final File appConfigDistFile = appFiles.getAppConfigFile(configDistFileNameSuffix);
      // The app's copy is compared only when it already exists as a regular file; otherwise it is
      // simply written.
      if (appConfigDistFile.isFile()) {
        checkAppConfigDistFileContent(appConfigDistFile, launcherConfigDistFileContent, log);
      }

      // The app's copy is rewritten even when its text already matches. An IOException from
      // loading, comparing or saving is logged at debug level only, so the run still goes ahead.
      FileUtil.saveText(appConfigDistFile, launcherConfigDistFileContent);
    }
    catch (IOException e) {
      log.debug(ExceptionUtil.buildMessage("Failed to update config dist file", e), e);
    }
  }

  private static void checkAppConfigDistFileContent(@NotNull File appConfigDistFile,
                                                    @NotNull String launcherConfigDistFileContent,
                                                    @NotNull Logger log) throws IOException {
    final String appConfigDistFileContent = FileUtil.loadText(appConfigDistFile);
    if (!appConfigDistFileContent.equals(launcherConfigDistFileContent)) {
      // The backup sits next to the original with .bak appended, for example
      // app.launch.config.dist becomes app.launch.config.dist.bak.
      final File appConfigDistBakFile = new File(appConfigDistFile.getAbsolutePath() + ".bak");
      FileUtil.saveText(appConfigDistBakFile, appConfigDistFileContent);

      log.error("");
      // The message points the user to the same path with the .dist suffix trimmed, for example
      // app.jvmoptions.dist becomes app.jvmoptions. All paths pass through UserMessageTransformer
      // before they are shown.
      log.error("WARNING! The \"" + UserMessageTransformer.transform(appConfigDistFile.getAbsolutePath()) + "\" file was changed. If you changed it manually you should " +
                "change " +
                "the \"" + UserMessageTransformer.transform(StringUtil.trimSuffix(appConfigDistFile.getAbsolutePath(), ".dist")) + "\" file instead, otherwise " +
                "just ignore this message. " +
                "The file is updated to the actual state, all changes are saved to the \"" + UserMessageTransformer.transform(appConfigDistBakFile.getAbsolutePath()) +
                "\" file.");
      log.error("");
    }
  }

  static void setConsoleCtrlCloseHandlerIfNeeded(@NotNull LauncherContextEx context, @NotNull Logger log) {
    // The console handler is set up only on Windows. Any Throwable from setup is logged as a
    // warning and is not rethrown, so a failed setup does not stop the run.
    if (SystemInfo.isWindows) {
      try {
        new WindowsConsoleHandler(context).setup();
      }
      catch (Throwable e) {
        ExceptionUtil.logWarning(log, "Failed to setup console handler", e);
      }
    }
  }

  @Override
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext context) {
    printer.print(NAME, "runs " + context.getAppConfig().getAppName().getName() +
                        " in the current console, " + getComplexCommandUsageText());
  }

  @Override
  public void printStandaloneUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printUsage(printer, context);

    if (context.getArguments().isJavaApplication()) {
      // Passing false selects the "-J" prefix in the hint; passing true would select "--J".
      printAdHocJvmOptionsInfo(false);
    }
  }

  protected static void printAdHocJvmOptionsInfo(final boolean configure) {
    final String adHocPrefix = configure ? "--J" : "-J";
    ConsoleLogger.error("Use \"" + adHocPrefix + "<JVM option>\" options to specify the ad-hoc JVM options");
    ConsoleLogger.error();
  }
}
