/*
 * Implements a dev-only command that prints three name=value lines: the path of the java
 * executable that starting the application would use, that Java's version and the JVM options
 * joined by spaces. doRun has the JavaAgent pick the application's Java from the arguments. It
 * then reuses that one AppJavaInfo for the executable path and for reading the JVM options, so all
 * three lines describe the same Java. Errors-only logging keeps these lines the only standard
 * output, and any exception is logged and gives the ERROR exit code.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.configs.AppJavaInfo;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.run.JavaAgent;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.JavaUtil;
import com.jetbrains.launcher.util.StringUtil;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Dev command that prints what starting the application would use: its Java, the Java version and
 * the JVM options, one "name=value" line each.
 */
public class GetLaunchInfo extends BaseCommand {
  @NotNull
  private static final String NAME = "get-launch-info";

  @NotNull
  private final Logger LOG = Logger.getLogger(GetLaunchInfo.class);

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  public String getOrderId() {
    return "c";
  }

  @Override
  @NotNull
  public Command.CommandType getType(@NotNull Arguments args) {
    return Command.CommandType.DEV_COMMAND;
  }

  @Override
  public boolean isAvailable(@NotNull Arguments args) {
    return args.isJavaApplication();
  }

  @NotNull
  @Override
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    return LoggerMode.CONSOLE_ERROR_ONLY;
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) {
    try {
      final Arguments args = context.getArguments();
      // As in the launch command, a facade that is not a JavaAgent fails the cast and ends in the
      // catch with ERROR.
      final JavaAgent agent = (JavaAgent) context.createAgentFacade();
      final AppJavaInfo javaInfo = agent.determineAppJava(args);
      // false asks for java rather than javaw, so on Windows the path ends in java.exe.
      ConsoleLogger.system("java=" + JavaUtil.getJavaExecutable(javaInfo.getHome(), false).getAbsolutePath());
      ConsoleLogger.system("java.version=" + javaInfo.getVersion().getVersion());
      // The options list is joined with single spaces; the options -Xmx1g and -Dx=y give the line
      // "jvm.options=-Xmx1g -Dx=y".
      ConsoleLogger.system("jvm.options=" + StringUtil.join(agent.readAppJvmOptions(args, javaInfo, true).getJvmOptions(), " "));
      return LauncherExitCode.OK;
    }
    catch (Exception e) {
      ExceptionUtil.logError(LOG, "Failed to get the " + context.getAppConfig().getAppName().getName() + " launch info", e);
      return LauncherExitCode.ERROR;
    }
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "prints the Java, its version and the JVM options that " +
                                 context.getAppConfig().getAppName().getName() + " would be started with");
  }
}
