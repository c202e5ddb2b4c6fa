/*
 * Defines the "daemon" command group, which gathers the daemon subcommands under one name and is
 * offered only on macOS. Its usage text names the app from the config and ends with the shared
 * sudo note.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.SystemInfo;

import org.jetbrains.annotations.NotNull;

public class MacDaemon extends BaseCompositeCommand {
  @NotNull
  public static final String NAME = "daemon";

  public MacDaemon() {
    // The generic Configure and Status subcommands are given NAME so they act on this daemon type.
    super(

        new Configure(NAME),
        new MacDaemonInstall(),

        new MacDaemonStart(),
        new Status(NAME),

        new MacDaemonStop(),
        new MacDaemonRestart(),

        new MacDaemonUninstall(),

        new MacDaemonPrepareConfig()
    );
  }

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getOrderId() {
    return "jc";
  }

  @Override
  public boolean isAvailable(@NotNull Arguments args) {
    // On any other OS the whole daemon group, with every subcommand, is left out.
    return SystemInfo.isMac;
  }

  @NotNull
  @Override
  protected String getUsageDescription(@NotNull LauncherContext context) {
    return "manages " + context.getAppConfig().getAppName().getName() + " daemon, " + getComplexCommandUsageText();
  }

  @Override
  protected void printAdditionalStandaloneUsageInfo() {
    // The group's usage ends with the same root requirement that each subcommand enforces.
    BaseMacDaemonSubCommand.printSudoInfo();
  }
}
