/*
 * Defines the "rerun" launcher command as a BaseRestartCommand. It supplies its name, order id,
 * progress message and a Run instance as its start command, and prints usage text that describes
 * rerunning the app in the current console.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.ep.Command;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("UnusedDeclaration")
public class Rerun extends BaseRestartCommand {
  @NotNull
  private static final String NAME = "rerun";

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  public String getOrderId() {
    // Returns "h", which sits right after Restart's "g".
    return "h";
  }

  @Override
  @NotNull
  protected String getMessage(@NotNull AppName appName) {
    return "Rerunning " + appName.getName() + "...";
  }

  @Override
  @NotNull
  protected BaseCommand getStartCommand() {
    // A new Run is created on each call, so no state carries over between invocations.
    return new Run();
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(NAME,
                  "reruns " + context.getAppConfig().getAppName().getName() + " in the current console, " + getComplexCommandUsageText());
  }

  @Override
  public void printStandaloneUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    String name = context.getAppConfig().getAppName().getName();
    printer.print(NAME, "reruns " + name + " in the current console");
    printer.print("rerun soft", "reruns " + name + " in the current console using soft shutdown");
    // The ad hoc JVM options note is printed only when the arguments mark a Java application.
    if (context.getArguments().isJavaApplication()) {
      Run.printAdHocJvmOptionsInfo(false);
    }
  }
}
