/*
 * Base for the "dump <name>" subcommands, which read diagnostic data from the running application.
 * doRun checks that the agent has a diagnostic facade, then that the app is in its run state, and
 * only then calls the subclass's dump. An IOException from dump is logged and turned into ERROR.
 * Each subcommand also accepts the "short" launcher parameter, which isShort reports.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.lock.AppState;
import com.jetbrains.launcher.run.AgentDiagnosticFacade;
import com.jetbrains.launcher.run.AgentFacade;
import com.jetbrains.launcher.util.ExceptionUtil;

import java.io.IOException;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

abstract class BaseDumpSubCommand extends BaseCommand {

  @NotNull
  protected static final String SHORT = "short";

  @NotNull
  private final Logger LOG = Logger.getLogger(BaseDumpSubCommand.class);

  @Override
  @NotNull
  public String getFullName() {
    return "dump " + getName();
  }

  @Override
  protected void collectPossibleArgs(@NotNull Set<String> possibleArgs) {
    // Registering "short" lets it be accepted as an argument for every dump subcommand.
    possibleArgs.add(SHORT);
  }

  @Override
  @NotNull
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
    AgentFacade agentFacade = context.createAgentFacade();
    AgentDiagnosticFacade diagnosticFacade = agentFacade.getDiagnosticFacade();
    // The facade check comes first, so an unsupported agent yields ERROR even when the app is also
    // stopped.
    if (diagnosticFacade == null) {
      LOG.error("Cannot dump " + getName() + ": operation is not supported");
      return LauncherExitCode.ERROR;
    }
    AppName appName = context.getAppConfig().getAppName();
    AppState appState = context.getAppState();
    // A null app state counts as not running and gives ILLEGAL_STATE.
    if (appState == null || !appState.isRunState()) {
      LOG.error("Cannot dump " + getName() + ": " + appName.getCapitalizedName() + " is not running");
      return LauncherExitCode.ILLEGAL_STATE;
    }
    try {
      dump(context.getArguments(), diagnosticFacade);
      return LauncherExitCode.OK;
    } catch (IOException e) {
      ExceptionUtil.logError(LOG, "Failed to dump " + appName.getName() + " " + getName(), e);
      return LauncherExitCode.ERROR;
    }
  }

  protected abstract void dump(@NotNull Arguments args,
                               @NotNull AgentDiagnosticFacade diagnosticFacade) throws IOException;

  protected static boolean isShort(@NotNull Arguments args) {
    return args.containsLauncherParam(SHORT);
  }
}
