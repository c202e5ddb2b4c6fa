/*
 * Runs an application through commands taken from the launcher config: start, configure, status
 * and stop each spawn a process in the app's bin folder. Every spawn goes through doExecute, which
 * adds JL_ environment variables describing the app's folders, name and file. Start and configure
 * hand the live process back to the caller. Status and stop go through executeCommand, which
 * attaches output handling, waits with a timeout and always finishes the handler. This agent
 * offers no diagnostic or restart facade.
 */
package com.jetbrains.launcher.run;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LogLevel;
import com.jetbrains.launcher.ProcessEnvironment;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.configs.LauncherCmdConfig;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.LauncherUtil;
import com.jetbrains.launcher.util.TimeoutException;
import com.jetbrains.launcher.util.process.ProcessHandler;
import com.jetbrains.launcher.util.process.ProcessOutputLineListener;
import com.jetbrains.launcher.util.process.ProcessOutputPart;
import com.jetbrains.launcher.util.process.ProcessUtilEx;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CmdAgent extends BaseAgent {
  @NotNull private final Logger LOG = Logger.getLogger(CmdAgent.class);

  /**
   * Names of the environment variables given to spawned commands; the first seven are always set,
   * the last three only when the caller supplies a value.
   */
  @NotNull private static final String APP_HOME_ENV = "JL_APP_HOME";
  @NotNull private static final String APP_NAME_ENV = "JL_APP_NAME";
  @NotNull private static final String BASE_DIR_ENV = "JL_BASE_DIR";
  @NotNull private static final String APP_CONF_DIR_ENV = "JL_APP_CONF_DIR";
  @NotNull private static final String APP_LOGS_DIR_ENV = "JL_APP_LOGS_DIR";
  @NotNull private static final String LAUNCHER_LOGS_DIR_ENV = "JL_LAUNCHER_LOGS_DIR";
  @NotNull private static final String APP_FILE_NAME_ENV = "JL_APP_FILE_NAME";
  @NotNull private static final String LOG_LEVEL_ENV = "JL_LOG_LEVEL";
  @NotNull private static final String JL_IS_SERVICE_ENV = "JL_IS_SERVICE";
  @NotNull private static final String JL_START_KIND_ENV = "JL_START_KIND";

  @NotNull private final LauncherCmdConfig myLauncherConfig;
  @NotNull private final AppConfig myAppConfig;


  public CmdAgent(@NotNull LauncherCmdConfig launcherConfig, @NotNull AppConfig appConfig, @NotNull AppFilesEx appFiles) {
    super(appFiles);
    myLauncherConfig = launcherConfig;
    myAppConfig = appConfig;
  }

  @NotNull
  @Override
  public Process startProcess(@NotNull Arguments args, @NotNull StartKind startKind) throws IOException {
    // The configured start command and the application arguments are combined by prepareCommand
    // into the argv passed to ProcessBuilder.
    String[] startCommand = LauncherUtil.prepareCommand(myLauncherConfig.getStartCommand(), args.getApplicationArguments());
    File workDir = myAppFiles.getAppBinFolder();

    LOG.debug("Launching " + myAppConfig.getAppName().getName() + " process with command: " + Arrays.toString(startCommand) +
              " (at path: " + workDir.getAbsolutePath() + ")");

    // Both error logging and user-action reporting are on, so a spawn failure is logged before the
    // IOException reaches the caller.
    return doExecute(startCommand, workDir, args.getLogLevel(), args.isStartedFromService(), startKind, true, true);
  }

  @Nullable
  @Override
  public Process startConfigureProcess(@NotNull Arguments args) throws IOException {
    String[] configureCommand = myLauncherConfig.getConfigureCommand();
    // The configure command is optional; without it nothing is spawned and the caller gets null
    // instead of an exception.
    if (configureCommand == null) {
      LOG.error("Configuration command is not specified");
      return null;
    }
    configureCommand = LauncherUtil.prepareCommand(configureCommand, args.getApplicationArguments());
    File workDir = myAppFiles.getAppBinFolder();

    LOG.debug("Launching " + myAppConfig.getAppName().getName() + " configuration process with command: " + Arrays.toString(configureCommand) +
              " (at path: " + workDir.getAbsolutePath() + ")");

    // No start kind is passed, so this code sets no JL_START_KIND for the configure process.
    return doExecute(configureCommand, workDir, args.getLogLevel(), args.isStartedFromService(), null, true, true);
  }

  @NotNull
  @Override
  public StatusDescriptor getStatus(final boolean isUserAction) {
    // One-element array so the anonymous listener can write the result back; each output or error
    // line overwrites it, so the last line handled decides the status.
    final StatusDescriptor[] descriptor = new StatusDescriptor[] {null};

    try {
      // Status runs with the default timeout and without error logging, but the isUserAction flag
      // is still passed through.
      executeCommand(myLauncherConfig.getStatusCommand(), DEFAULT_TIMEOUT_SECONDS, false, isUserAction, new ProcessHandlerConfigurator() {
        @NotNull
        @Override
        public ProcessHandler.ProcessHandlerBuilder configure(@NotNull ProcessHandler.ProcessHandlerPreBuilder builder) {
          return builder.withListener(new ProcessOutputLineListener() {
            @Override
            protected void outputLine(@NotNull ProcessOutputPart outputPart) {
              descriptor[0] = StatusDescriptor.parse(outputPart.getText());
            }

            @Override
            protected void errorLine(@NotNull ProcessOutputPart outputPart) {
              descriptor[0] = StatusDescriptor.error(outputPart.getText());
            }
          });
        }
      });

      // A command that printed nothing yields the generic ERROR descriptor rather than null.
      return descriptor[0] != null ? descriptor[0] : StatusDescriptor.ERROR;
    } catch (IOException e) {
      // Spawn failures, interruption and timeout all arrive here as IOException and become an
      // error status carrying the message.
      return StatusDescriptor.error(e.getMessage());
    }
  }

  @Nullable
  @Override
  public AgentDiagnosticFacade getDiagnosticFacade() {
    return null;
  }

  @Nullable
  @Override
  public AgentRestartFacade getRestartFacade() {
    return null;
  }

  @Override
  protected boolean doStop(boolean soft) {
    // The soft stop uses its own command and is waited on with a null timeout; the hard stop is
    // bounded by the app's stop timeout.
    final String[] command = soft ? myLauncherConfig.getStopSoftCommand() : myLauncherConfig.getStopCommand();

    try {
      executeCommand(command, soft ? null : myAppConfig.getStopTimeoutSeconds(), true, true, new ProcessHandlerConfigurator() {
        @NotNull
        @Override
        public ProcessHandler.ProcessHandlerBuilder configure(@NotNull ProcessHandler.ProcessHandlerPreBuilder builder) {
          // The stop command's output is forwarded to this class's log, prefixed with a tag built
          // from the command.
          return ProcessUtilEx.toLog(builder, LOG).withPrefix(LauncherUtil.getProcessLogPrefix(Arrays.asList(command)));
        }
      });
    }
    catch (IOException e) {
      // Any failure to spawn, wait or finish in time reports the stop as failed; a run that
      // completes reports success whatever its exit code.
      return false;
    }

    return true;
  }

  /**
   * Spawns the command and drives it through a ProcessHandler until it exits; the configurator
   * receives the pre-builder so each caller can attach its own listener before build.
   */
  private void executeCommand(@NotNull String[] command, @Nullable Integer timeoutSeconds, boolean logError, boolean isUserAction,
                              @NotNull ProcessHandlerConfigurator processHandlerConfigurator) throws IOException {
    // Helper commands are not given the optional log level, service flag or start kind values.
    Process process = doExecute(command, myAppFiles.getAppBinFolder(), null, null, null, logError, isUserAction);
    ProcessHandler processHandler = processHandlerConfigurator.configure(ProcessHandler.builder(process)).build();
    // The handler is started before the wait; finish in the finally block runs on every exit path,
    // including timeout and interruption.
    processHandler.start();

    try {
      processHandler.waitForProcess(timeoutSeconds);
    } catch (InterruptedException e) {
      logError(command, "Process interrupted", e, logError, isUserAction);
      throw new IOException("Process interrupted");
    } catch (TimeoutException e) {
      // With a stop timeout of 30 this reads "Process execution timeout (30 seconds) exceeded".
      String message = "Process execution timeout (" + timeoutSeconds + " seconds) exceeded";
      logError(command, message, null, logError, isUserAction);
      // The timed-out process is destroyed before the exception is thrown, so it does not outlive
      // the failed command.
      process.destroy();
      throw new IOException(message);
    } finally {
      processHandler.finish();
    }
  }


  @NotNull
  private Process doExecute(@NotNull String[] command, @NotNull File workDir, @Nullable LogLevel logLevel, @Nullable Boolean isStartedFromService, @Nullable StartKind startKind, boolean logError, boolean isUserAction) throws IOException {
    Process process;

    try {
      ProcessBuilder processBuilder = new ProcessBuilder(command).directory(workDir);
      // ProcessBuilder starts from a copy of this JVM's environment; the launcher's own entries
      // and then the JL_ variables are layered on top.
      setupProcessEnvironment(processBuilder.environment(), myAppFiles, myAppConfig, logLevel, isStartedFromService, startKind);
      process = processBuilder.start();
    }
    catch (IOException e) {
      // Logged here and rethrown, so callers still see the same IOException after the message is
      // recorded.
      logError(command, e.getMessage(), e, logError, isUserAction);
      throw e;
    }

    return process;
  }

  private static void setupProcessEnvironment(@NotNull Map<String, String> env, @NotNull AppFiles appFiles, @NotNull AppConfig appConfig, @Nullable LogLevel logLevel, @Nullable Boolean isStartedFromService, @Nullable StartKind startKind) {
    // Put first, so any same-named key from getOwn is overwritten by the JL_ values that follow.
    env.putAll(ProcessEnvironment.getOwn());
    env.put(APP_HOME_ENV, appFiles.getAppHome().getAbsolutePath());
    env.put(APP_NAME_ENV, appConfig.getAppName().getName());
    env.put(BASE_DIR_ENV, appFiles.getBaseFolder().getAbsolutePath());
    env.put(APP_CONF_DIR_ENV, appFiles.getAppConfFolder().getAbsolutePath());
    env.put(APP_LOGS_DIR_ENV, appFiles.getAppLogsFolder().getAbsolutePath());
    env.put(LAUNCHER_LOGS_DIR_ENV, appFiles.getLauncherLogsFolder().getAbsolutePath());
    env.put(APP_FILE_NAME_ENV, appFiles.getAppFileName());

    if (logLevel != null)
      env.put(LOG_LEVEL_ENV, logLevel.name());

    // True becomes "1" and false an empty string, so the variable is present but blank when the
    // process was not started from a service.
    if (isStartedFromService != null)
      env.put(JL_IS_SERVICE_ENV, isStartedFromService ? "1" : "");

    if (startKind != null) {
      // The ordinal depends on declaration order in StartKind, so reordering its constants changes
      // the number the command sees; the first constant is sent as 0.
      env.put(JL_START_KIND_ENV, String.valueOf(startKind.ordinal()));
    }
  }

  private void logError(@NotNull String[] command, @Nullable String message, @Nullable Throwable e, boolean logError, boolean isUserAction) {
    // The two flags are handed to logCommandFailure unchanged, together with the command text and
    // message.
    ExceptionUtil.logCommandFailure(LOG, "Failed to execute command \"" + Arrays.toString(command) + "\": " + message, e, logError, isUserAction);
  }

  /**
   * Hook through which a caller adds listeners or logging to the handler between
   * ProcessHandler.builder and build.
   */
  private interface ProcessHandlerConfigurator {
    @NotNull ProcessHandler.ProcessHandlerBuilder configure(@NotNull ProcessHandler.ProcessHandlerPreBuilder builder);
  }
}
