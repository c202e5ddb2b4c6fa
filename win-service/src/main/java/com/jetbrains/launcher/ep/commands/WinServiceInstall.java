/*
 * Installs the Windows service by running the JetService executable with the install command, the
 * settings file and the user's application arguments. Unlike a subcommand that needs an existing
 * service, it runs when none is installed yet. Once the service config is in place it hands over
 * to the shared install follow-up step.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WinServiceInstall extends BaseWinServiceSubCommand {

  @NotNull
  private static final String NAME = "install";

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @Override
  protected boolean requiresInstalledService() {
    return false;
  }

  @NotNull
  @Override
  protected List<String> buildProcessCmdLine(@NotNull LauncherContext context) {
    return getJetServiceCmdLine(context, NAME);
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
    // The usage lists account options such as /runAsSystem or /user=...; with no application
    // arguments at all it throws IllegalArgumentException, and super.doRun is never reached.
    if (context.getArguments().getApplicationArguments().isEmpty()) {
      throw new IllegalArgumentException();
    }

    return super.doRun(context);
  }

  @Nullable
  @Override
  protected LauncherExitCode afterServiceConfigured(@NotNull LauncherContextEx context) throws InitException {
    return afterServiceConfiguredForInstall(context);
  }

  @Override
  protected int getIllegalStateExitCodeValue() {
    return 1;
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull final LauncherContext context) {
    final String appName = context.getAppConfig().getAppName().getName();
    printer.print(getFullName(), "installs " + appName + " Windows service, " + getComplexCommandUsageText());
  }

  @Override
  public void printStandaloneUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    final String appName = context.getAppConfig().getAppName().getName();

    // Shows both account forms: the system account, or a user with an optional domain and a
    // password. It then writes a hint to the error console that --force uninstalls an existing
    // service first.
    printer.print(getFullName() + " /runAsSystem", "installs " + appName + " Windows service to be run under system account");
    printer.print(getFullName() + " /user=<user> [/domain=<domain>] /password=<password>",
                  "installs " + appName + " Windows service to be run under the specified user account");

    ConsoleLogger.error("Use \"--force\" option to uninstall the service first in case it already exists");
  }
}
