/*
 * Uninstalls the macOS daemon. The base class runs the daemon script's "uninstall" action as root,
 * and only if that returns OK is the daemon config file deleted and the removal logged.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.util.FileUtil;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MacDaemonUninstall extends BaseMacDaemonSubCommand {
  @NotNull
  private static final String NAME = "uninstall";

  @NotNull
  private final Logger LOG = Logger.getLogger(MacDaemonUninstall.class);

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  protected String getMacDaemonScriptCommand() {
    return "uninstall";
  }

  @Override
  protected boolean requiresInstalledService() {
    return true;
  }

  @Override
  @NotNull
  protected LauncherExitCode runUnderRoot(@NotNull LauncherContextEx context) throws InitException {
    // The config file is deleted only after the script reports OK, so a failed uninstall leaves it
    // in place and returns the script's failing exit code unchanged.
    LauncherExitCode result = super.runUnderRoot(context);
    if (LauncherExitCode.OK == result) {
      FileUtil.delete(context.getAppConfigFiles().getMacDaemonConfigFile());

      LOG.info(context.getAppConfig().getAppName().getCapitalizedName() + " daemon was uninstalled");
    }

    return result;
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    // The usage text uses the plain app name, while the success log uses the capitalized one.
    printer.print(getFullName(), "uninstalls " + context.getAppConfig().getAppName().getName() + " daemon");
  }
}
