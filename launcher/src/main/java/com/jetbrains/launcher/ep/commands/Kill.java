/*
 * Implements the "kill" command, which always logs in launcher mode. It asks the agent facade to
 * kill the application process and then calls waitForExit(10). With the no-launcher launcher param
 * it skips the wait and runs the agent runtime's after-run step itself. A confirmed kill is logged
 * and returns OK, while a failed kill or wait logs an error and returns ERROR.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.run.AgentFacade;
import com.jetbrains.launcher.run.AgentRuntimeHelper;
import com.jetbrains.launcher.run.UpToDateLauncherContext;
import com.jetbrains.launcher.util.ThreadUtil;

import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Kill extends BaseCommand {
  @NotNull private static final String NAME = "kill";
  @NotNull public static final String NO_LAUNCHER = "no-launcher";
  @NotNull private final Logger LOG = Logger.getLogger(Kill.class);

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getOrderId() {
    return "j";
  }

  @Override
  protected void collectPossibleArgs(@NotNull Set<String> possibleArgs) {
    possibleArgs.add(NO_LAUNCHER);
  }

  @NotNull
  @Override
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    return LoggerMode.LAUNCHER;
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) {
    AppName appName = context.getAppConfig().getAppName();

    AgentFacade agent = context.createAgentFacade();
    // Short-circuit order matters: waitForExit is reached only when kill succeeded and no-launcher
    // is absent. With no-launcher, a successful kill counts as done without waiting.
    if (agent.kill() && (isNoLauncher(context.getArguments()) || agent.waitForExit(10))) {
      afterRun(context);

      LOG.info(appName.getCapitalizedName() + " has been killed");
      return LauncherExitCode.OK;
    }
    else {
      LOG.error("Failed to kill " + appName.getName());
    }
    return LauncherExitCode.ERROR;
  }

  /**
   * With no-launcher, cleanup runs here through an AgentRuntimeHelper built on an
   * UpToDateLauncherContext. Otherwise it only sleeps before returning.
   */
  protected static void afterRun(@NotNull LauncherContextEx context) {
    if (isNoLauncher(context.getArguments())) {
      new AgentRuntimeHelper(new UpToDateLauncherContext(context)).afterRun();
    }
    else {
      ThreadUtil.sleep(200);
    }
  }

  protected static boolean isNoLauncher(@NotNull Arguments args) {
    return args.containsLauncherParam(NO_LAUNCHER);
  }

  @Override
  public void printUsage(@NotNull UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(NAME, "kills " + context.getAppConfig().getAppName().getName() + " process");
  }
}
