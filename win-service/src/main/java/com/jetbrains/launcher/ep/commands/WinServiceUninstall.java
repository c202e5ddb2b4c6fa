/*
 * Removes the installed Windows service by having the base class run the JetService command line
 * with the delete action. doRun also deletes the service XML configuration file, but only when
 * that run returns OK, so a failed removal leaves the file in place.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.util.FileUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * {@code WinServiceUninstall} uninstalls winservice of the content app
 */
public class WinServiceUninstall extends BaseWinServiceSubCommand {
  @NotNull private static final String NAME = "uninstall";

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  protected List<String> buildProcessCmdLine(@NotNull final LauncherContext context) {
    return getJetServiceCmdLine(context, "delete");
  }

  @Override
  protected boolean requiresInstalledService() {
    return true;
  }

  @Override
  @NotNull
  protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
    final LauncherExitCode result = super.doRun(context);
    // Any result other than OK skips deleting the configuration file and is passed back unchanged.
    if (result == LauncherExitCode.OK) FileUtil.delete(context.getAppConfigFiles().getWinServiceConfigFile());
    return result;
  }

  @Override
  protected int getIllegalStateExitCodeValue() {
    return 1;
  }

  @Override
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext context) {
    printer.print(getFullName(), "uninstalls " + context.getAppConfig().getAppName().getName() + " service");
  }
}
