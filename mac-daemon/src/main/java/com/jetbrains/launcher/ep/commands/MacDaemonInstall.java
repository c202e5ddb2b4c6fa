/*
 * Installs the macOS daemon, optionally first recording which account it should run under.
 * configureService parses the application arguments and accepts only a --user option. When that
 * option is present, it runs a nested Configure command that stores the user, then hands a wrapped
 * context to the base class. The base class runs the daemon script with the install command and
 * this app's internal conf folder as an extra argument, and runUnderRoot logs a confirmation once
 * that returns OK.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.run.UpToDateLauncherContext;
import com.jetbrains.launcher.util.ConfiguringArgumentsParser;
import com.jetbrains.launcher.util.ExceptionUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MacDaemonInstall extends BaseMacDaemonSubCommand {
  @NotNull
  private static final String NAME = "install";

  @NotNull
  private static final String USER_OPTION = "user";

  @NotNull
  private final Logger LOG = Logger.getLogger(MacDaemonInstall.class);

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @Override
  protected boolean requiresInstalledService() {
    // False because this command creates the service, so no daemon needs to exist before it runs.
    return false;
  }

  @Nullable
  @Override
  public LauncherExitCode configureService(@NotNull LauncherContextEx launcherContext) throws InitException {
    try {
      final Arguments args = launcherContext.getArguments();
      // Copied into a HashMap owned by this method because the user entry is removed from it
      // below; for example, --user=deploy gives {user=deploy}.
      final Map<String, String> props = new HashMap<String, String>(
        new ConfiguringArgumentsParser(args.getApplicationArguments(), launcherContext.getAppFiles(), false, false).getProperties());
      final String user = props.remove(USER_OPTION);
      // Anything left after removing user is an unknown option: --user=deploy --port=1 leaves
      // {port=1} and ends with WRONG_USAGE before any configuration is changed.
      if (!props.isEmpty()) {
        LOG.error("Only the \"--user\" option is allowed");
        return LauncherExitCode.WRONG_USAGE;
      }
      if (user != null) {
        // Records the user by running Configure with a command line of the launcher option plus
        // --mac-daemon-user <user>; a non-OK result from it is returned unchanged and the install
        // stops there.
        final LauncherExitCode rc = new Configure().reinitLogsAndDoRun(launcherContext.withArguments(args.withCmdLine(
          new String[]{Arguments.LAUNCHER_OPTION, "--mac-daemon-user", user})));
        if (rc != LauncherExitCode.OK) {
          return rc;
        }
        // Sets this command's logging up again, since the nested Configure went through
        // reinitLogsAndDoRun for its own run.
        initLogs(launcherContext);
      }
    } catch (IOException e) {
      // An IOException while parsing the options or running Configure aborts the install with
      // ERROR.
      ExceptionUtil.logError(LOG, "Failed to configure JetLauncher", e);
      return LauncherExitCode.ERROR;
    }

    // Reached only when the options were valid and any given user was stored; the base class does
    // the service setup with the context wrapped as an UpToDateLauncherContext.
    return super.configureService(new UpToDateLauncherContext(launcherContext));
  }

  @NotNull
  @Override
  protected LauncherExitCode runUnderRoot(@NotNull LauncherContextEx launcherContext) throws InitException {
    final LauncherExitCode exitCode = super.runUnderRoot(launcherContext);
    if (exitCode == LauncherExitCode.OK) {
      LOG.info(launcherContext.getAppConfig().getAppName().getCapitalizedName() + " daemon was installed");
    }
    return exitCode;
  }

  @NotNull
  @Override
  protected String getMacDaemonScriptCommand() {
    return "install";
  }

  @Override
  protected void addCustomMacDaemonScriptArguments(@NotNull List<String> arguments, @NotNull LauncherContext launcherContext) {
    // Passes the absolute path of the app's internal conf folder to the daemon script, after the
    // install command.
    arguments.add(launcherContext.getAppFiles().getAppInternalConfFolder().getAbsolutePath());
  }

  @Nullable
  @Override
  protected LauncherExitCode afterServiceConfigured(@NotNull LauncherContextEx launcherContext) throws InitException {
    // Post-configuration work is delegated to the install-specific helper of the base class.
    return afterServiceConfiguredForInstall(launcherContext);
  }

  @Override
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext launcherContext) {
    printer.print(getFullName(), "installs " + launcherContext.getAppConfig().getAppName().getName() +
      " daemon, " + getComplexCommandUsageText());
  }

  @Override
  public void printStandaloneUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext launcherContext) {
    final String name = launcherContext.getAppConfig().getAppName().getName();
    printer.print(getFullName() + " " + "--" + USER_OPTION + "=<user>",
                  "remembers the specified user and installs " + name + " daemon to be run under this account");
    printer.print(getFullName() + " " + "--" + USER_OPTION + " <user>",
                  "remembers the specified user and installs " + name + " daemon to be run under this account");
    printer.print(getFullName(), "installs " + name + " daemon to be run under the previously remembered user or under the "
                                 + "\"root\" user by default");
    printSudoInfo();
    ConsoleLogger.error("Use \"--force\" option to uninstall the daemon first in case it already exists");
    ConsoleLogger.error();
  }
}
