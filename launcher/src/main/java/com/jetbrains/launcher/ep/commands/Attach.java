/*
 * Implements a developer-only command that connects to the running Java application through the
 * agent's diagnostic facade and relays the attached process's output to the console until that
 * process ends. doRun checks for a diagnostic facade first, then that the application is in its
 * run state, and only then attaches, so each failure maps to its own exit code. The ProcessHandler
 * owns the attached process for the rest of the run.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.Arguments;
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
import com.jetbrains.launcher.util.TimeoutException;
import com.jetbrains.launcher.util.process.ConsoleProcessOutputWriter;
import com.jetbrains.launcher.util.process.ProcessHandler;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Attach extends BaseCommand {

  @NotNull
  private static final String NAME = "attach";

  @NotNull
  private final Logger LOG = Logger.getLogger(Attach.class);

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  public Command.CommandType getType(@NotNull Arguments args) {
    return Command.CommandType.DEV_COMMAND;
  }

  @Override
  public boolean isAvailable(@NotNull Arguments args) {
    // The command is offered only when the arguments describe a Java application.
    return args.isJavaApplication();
  }

  @NotNull
  @Override
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    return LoggerMode.CONSOLE_ONLY;
  }

  @Override
  @NotNull
  public String getOrderId() {
    return "bb";
  }

  @Override
  @NotNull
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
    AgentFacade agentFacade = context.createAgentFacade();
    AppName appName = context.getAppConfig().getAppName();
    AgentDiagnosticFacade diagnosticFacade = agentFacade.getDiagnosticFacade();
    if (diagnosticFacade == null) {
      LOG.error("Cannot attach to " + appName.getName() + ": operation is not supported");
      return LauncherExitCode.ERROR;
    }
    AppState appState = context.getAppState();
    // A missing app state is reported the same way as a stopped application: ILLEGAL_STATE rather
    // than ERROR.
    if (appState == null || !appState.isRunState()) {
      LOG.error(appName.getCapitalizedName() + " is not running");
      return LauncherExitCode.ILLEGAL_STATE;
    }
    Process process;
    try {
      process = diagnosticFacade.attach();
    } catch (IOException e) {
      ExceptionUtil.logError(LOG, "Failed to attach to " + appName.getName(), e);
      return LauncherExitCode.ERROR;
    }
    // The console writer listener is what sends the attached process's output to the launcher
    // console.
    ProcessHandler processHandler = ProcessHandler.builder(process)
            .withListener(new ConsoleProcessOutputWriter())
            .build();
    processHandler.start();
    try {
      // Blocks until the attached process exits; a TimeoutException is swallowed, so that path
      // still ends with OK.
      processHandler.waitForProcess(null);
    } catch (TimeoutException ignore) {
    } catch (InterruptedException e) {
      LOG.debug("Interrupted");
      return LauncherExitCode.INTERRUPTED;
    } finally {
      // Runs on every exit path, including the interrupt return, so the handler is always finished
      // once started.
      processHandler.finish();
    }
    return LauncherExitCode.OK;
  }

  @Override
  public void printUsage(@NotNull UsagePrinter printer, @NotNull LauncherContext context) {
    String appName = context.getAppConfig().getAppName().getName();
    printer.print(getFullName(), "attaches to the running " + appName + " and prints its output");
  }
}
