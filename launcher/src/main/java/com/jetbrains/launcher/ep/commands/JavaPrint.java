/*
 * Implements the "java print" subcommand, which writes the Java executable path resolved by
 * JavaUtil to the console. Any InitException is not mapped to an exit code; doRun lets it
 * propagate to the caller.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.util.JavaUtil;

import org.jetbrains.annotations.NotNull;

public class JavaPrint extends BaseJavaSubCommand {
  @NotNull private static final String NAME = "print";

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
    // The path is written through ConsoleLogger.system, and the command returns OK once the path
    // has been obtained.
    ConsoleLogger.system(JavaUtil.getCurrentJavaExecutablePath());
    return LauncherExitCode.OK;
  }

  @Override
  public void printUsage(@NotNull UsagePrinter printer, @NotNull LauncherContext context) {
    // Usage is listed under getFullName rather than the bare name, with the app name taken from
    // the app config.
    printer.print(getFullName(), "finds Java executable according to the " +
                                 context.getAppConfig().getAppName().getName() + " settings and prints it to the console");
  }
}
