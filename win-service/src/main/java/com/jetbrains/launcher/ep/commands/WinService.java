/*
 * Groups the Windows service subcommands under the name "service". The subcommands are configure,
 * install, start, status, stop, restart, uninstall and prepare-config, in that order. The command
 * is offered only when running on Windows, and its usage line takes the application's name from
 * the app config.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.SystemInfo;

import org.jetbrains.annotations.NotNull;

public class WinService extends BaseCompositeCommand {

  @SuppressWarnings("WeakerAccess")
  @NotNull
  public static final String NAME = "service";

  public WinService() {
    super(
      new Configure(NAME),
      new WinServiceInstall(),
      new WinServiceStart(),
      new Status(NAME),
      new WinServiceStop(),
      new WinServiceRestart(),
      new WinServiceUninstall(),
      new WinServicePrepareConfig()
    );
  }

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getOrderId() {
    return "jb";
  }

  @Override
  public boolean isAvailable(@NotNull Arguments args) {
    return SystemInfo.isWindows;
  }

  @NotNull
  @Override
  protected String getUsageDescription(@NotNull LauncherContext context) {
    final String appName = context.getAppConfig().getAppName().getName();
    return "manages " + appName + " Windows service, " + getComplexCommandUsageText();
  }
}
