/*
 * Defines the "restart" launcher command. Without the app option it defers to BaseRestartCommand
 * with Start as the start command. With the app option it restarts only the running Java
 * application through its agent and keeps the launcher. In that case the agent is asked to shut
 * the app down, soft or hard, and to kill it if that fails. Start.doStart then waits on a
 * FakeLauncherProcess, which stands for the already-running launcher and reports a result by
 * polling whether the app came back.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.InitAction;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.lock.AppState;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.run.AgentFacade;
import com.jetbrains.launcher.run.AgentRestartFacade;
import com.jetbrains.launcher.run.UpToDateLauncherContext;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("UnusedDeclaration")
public class Restart extends BaseRestartCommand {
  @NotNull
  private static final String NAME = "restart";
  @NotNull
  private final Logger LOG = Logger.getLogger(Restart.class);

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  public String getOrderId() {
    return "g";
  }

  @Override
  @NotNull
  protected String getMessage(@NotNull AppName appName) {
    return "Restarting " + appName.getName() + "...";
  }

  @Override
  @NotNull
  protected BaseCommand getStartCommand() {
    return new Start();
  }

  @Override
  @NotNull
  protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
    // The app option selects the agent-driven path; every other invocation uses the inherited
    // restart flow.
    if (context.getArguments().containsAppOption()) {
      return doRestartApp(context);
    }
    else {
      return super.doRun(context);
    }
  }

  @NotNull
  private LauncherExitCode doRestartApp(@NotNull final LauncherContextEx context) throws InitException {
    final AppName appName = context.getAppConfig().getAppName();
    AppState appState = context.getAppState();
    // A null state counts as not running, so this path ends with ILLEGAL_STATE and nothing is
    // stopped or started.
    if (appState != null && appState.isRunState()) { // if running
      final AgentFacade agentFacade = context.createAgentFacade();
      final AgentRestartFacade restartFacade = agentFacade.getRestartFacade();
      // A missing restart facade means the agent cannot restart the app, so the command fails
      // before attaching.
      if (restartFacade == null) {
        LOG.error("Option \"--app\" is available only for Java applications");
        return LauncherExitCode.ERROR;
      }

      // Inside attachAndRun the action tries a shutdown first, honoring the soft flag. On failure
      // it dumps threads and then tries a kill; it returns OK only if one of the two steps
      // succeeds.
      LauncherExitCode exitCode =
        Stop.attachAndRun(agentFacade, appName, LOG, new InitAction() {
          @Override
          @NotNull
          public LauncherExitCode run() throws InitException {
            if (restartFacade.requestRestart(BaseSoftModeSupportingCommand.isSoft(context.getArguments()))) {
              LOG.info(appName.getCapitalizedName() + " has shut down");
              return LauncherExitCode.OK;
            }

            LOG.warn(appName.getCapitalizedName() + " has failed to shut down");
            Start.dumpThreadsIfPossible(agentFacade, LOG);

            LOG.warn("Trying to kill " + appName.getName() + "...");
            if (restartFacade.killForRestart()) {
              LOG.info(appName.getCapitalizedName() + " has been killed");
              return LauncherExitCode.OK;
            }

            LOG.error("Failed to kill " + appName.getName());
            return LauncherExitCode.ERROR;
          }
        });

      // Any non-OK result, from attaching or from the action, is returned as is, and no start is
      // attempted.
      if (exitCode != LauncherExitCode.OK) {
        return exitCode;
      }

      // start without checking
      LOG.info("Starting " + appName.getName() + "...");
      // From here the usual pre-start up-to-date checks are skipped.
      Run.setConsoleCtrlCloseHandlerIfNeeded(context, LOG);

      UpToDateLauncherContext upToDateContext = new UpToDateLauncherContext(context);
      // The same UpToDateLauncherContext is given to doStart and to the fake process, which uses
      // it to check whether the app is running.
      return Start.doStart(upToDateContext, LOG, new FakeLauncherProcess(upToDateContext, LOG));
    }
    else {
      LOG.error(appName.getCapitalizedName() + " is not running");
      return LauncherExitCode.ILLEGAL_STATE;
    }
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(NAME, "restarts " + context.getAppConfig().getAppName().getName() + " in background, " + getComplexCommandUsageText());
  }

  @Override
  public void printStandaloneUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    String name = context.getAppConfig().getAppName().getName();
    printer.print(NAME, "restarts " + name + " in background");
    printer.print("restart soft", "restarts " + name + " in background using soft shutdown and soft start");
    if (context.getArguments().isJavaApplication()) {
      Run.printAdHocJvmOptionsInfo(false);
      // Printed through ConsoleLogger.error together with the trailing blank line, and only for
      // Java applications.
      ConsoleLogger.error("Use \"--app\" option to restart " + name + " only and keep the launcher; in this case " +
                          name + " start options and arguments are reused from the previous start and cannot be changed");
      ConsoleLogger.error();
    }
  }

  /**
   * Lets Start.doStart wait for an app that the launcher did not spawn here: start does nothing
   * and the lifecycle hooks are no-ops.
   */
  private static class FakeLauncherProcess implements Start.LauncherProcess {
    @NotNull
    private final UpToDateLauncherContext myContext;
    @NotNull
    private final Logger myLog;

    public FakeLauncherProcess(@NotNull UpToDateLauncherContext context, @NotNull Logger log) {
      myContext = context;
      myLog = log;
    }

    @Override
    public void start() {
      // do nothing
    }

    @Override
    public boolean isAlive() {
      // Always alive, so the waiting logic relies only on getExitCode to detect completion.
      return true;
    }

    @Override
    public int getExitCode() throws IllegalThreadStateException {
      // This follows the Process.exitValue convention: throwing IllegalThreadStateException means
      // the app is still running, while an app that is not running yields ERROR's value.
      if (Start.isAppRunning(myContext, myLog, true)) {
        throw new IllegalThreadStateException();
      }
      else {
        return LauncherExitCode.ERROR.getValue();
      }
    }

    @Override
    public void beforeWaiting() {
    }

    @Override
    public void onTimeoutException() {
    }

    @Override
    public void afterWaiting() {
    }
  }

}
