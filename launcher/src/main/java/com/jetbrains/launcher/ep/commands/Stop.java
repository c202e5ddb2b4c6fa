/*
 * Implements the stop command, which asks the application's agent to shut down and falls back to a
 * forced kill when that fails. Unless the no-launcher flag is given, doRun first requires the
 * recorded app state to be the run state. It then creates an agent facade and hands the stop logic
 * to attachAndRun. attachAndRun attaches a diagnostic process, when one is available, whose output
 * is echoed to the console while the stop runs. If the stop request or the wait for exit fails,
 * threads are dumped and the Kill command takes over with freshly set-up logs.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitAction;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.lock.AppState;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.run.AgentDiagnosticFacade;
import com.jetbrains.launcher.run.AgentFacade;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.process.ConsoleProcessOutputWriter;
import com.jetbrains.launcher.util.process.ProcessHandler;

import java.io.IOException;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <code>stop</code> command.
 */
public class Stop extends BaseSoftModeSupportingCommand {
  @NotNull
  public static final String NAME = "stop";
  @NotNull
  private final Logger LOG = Logger.getLogger(Stop.class);

  @NotNull
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getOrderId() {
    return "f";
  }

  @Override
  protected void collectPossibleArgs(@NotNull Set<String> possibleArgs) {
    super.collectPossibleArgs(possibleArgs);
    possibleArgs.add(Kill.NO_LAUNCHER);
  }

  @NotNull
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    return LoggerMode.LAUNCHER;
  }

  @NotNull
  protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
    final Arguments args = context.getArguments();
    final AppName appName = context.getAppConfig().getAppName();

    // In no-launcher mode the lock state is not read at all, so the stop request is sent even when
    // no running state is recorded.
    if (!Kill.isNoLauncher(args)) {
      final AppState appState = context.getAppState();
      // A missing state and a state other than the run state both end here with ILLEGAL_STATE,
      // before any agent facade is created.
      if (appState == null || !appState.isRunState()) {
        LOG.error(appName.getCapitalizedName() + " is not running");
        return LauncherExitCode.ILLEGAL_STATE;
      }
    }

    final AgentFacade agentFacade = context.createAgentFacade();
    return attachAndRun(agentFacade, appName, LOG, new InitAction() {
      @NotNull
      public LauncherExitCode run() throws InitException {
        // Success needs stop to accept the request and then, unless no-launcher is set,
        // waitForExit(10) to report an exit; with no-launcher the short-circuit skips the wait
        // completely.
        if (agentFacade.stop(isSoft(args)) && (Kill.isNoLauncher(args) || agentFacade.waitForExit(10))) {    // if timeout is specified in "no-launcher" mode it will be ignored
          Kill.afterRun(context);
          LOG.info(appName.getCapitalizedName() + " has shut down");
          return LauncherExitCode.OK;
        } else {
          LOG.warn(appName.getCapitalizedName() + " has failed to shut down");
          Start.dumpThreadsIfPossible(agentFacade, LOG);

          LOG.warn("Trying to kill " + appName.getName() + "...");
          // The kill's exit code becomes this command's result, so a failed soft or normal stop
          // can still end with OK if the kill succeeds.
          return new Kill().reinitLogsAndDoRun(context);
        }
      }
    });
  }

  /**
   * The action always runs, with or without an attached process; the finally block destroys and
   * finishes the handler even when the action throws InitException, so the attached process does
   * not outlive the action.
   */
  @NotNull
  protected static LauncherExitCode attachAndRun(@NotNull AgentFacade agentFacade, @NotNull AppName appName, @NotNull Logger log, @NotNull InitAction action) throws InitException {
    final ProcessHandler processHandler = tryAttachToApp(agentFacade, appName, log);
    if (processHandler != null) {
      processHandler.start();
    }

    try {
      return action.run();
    } finally {
      if (processHandler != null) {
        processHandler.destroy();
        processHandler.finish();
      }
    }
  }

  /**
   * Returns null both when the agent offers no diagnostic facade and when attach throws
   * IOException (which is logged), so attachment problems never stop the shutdown itself.
   */
  @Nullable
  private static ProcessHandler tryAttachToApp(@NotNull AgentFacade agentFacade, @NotNull AppName appName, @NotNull Logger log) {
    final AgentDiagnosticFacade diagnosticFacade = agentFacade.getDiagnosticFacade();
    if (diagnosticFacade == null) {
      return null;
    }

    final Process process;
    try {
      process = diagnosticFacade.attach();
    } catch (IOException e) {
      ExceptionUtil.logError(log, "Failed to attach to " + appName.getName(), e);
      return null;
    }

    return ProcessHandler.builder(process).withListener(new ConsoleProcessOutputWriter()).build();
  }

  public void printUsage(@NotNull UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(NAME, "shuts " + context.getAppConfig().getAppName().getName() + " down, " + getComplexCommandUsageText());
  }

  @Override
  public void printStandaloneUsage(@NotNull UsagePrinter printer, @NotNull LauncherContext context) {
    final String appName = context.getAppConfig().getAppName().getName();
    printer.print(NAME, "shuts " + appName + " down");
    // The soft variant is listed separately here, while printUsage folds it into the shared
    // complex-command text.
    printer.print(NAME + " soft", "shuts " + appName + " down softly (timeout is not applied in this case)");
  }

}
