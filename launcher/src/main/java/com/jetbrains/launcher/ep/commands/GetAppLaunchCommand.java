/*
 * Implements a dev-only command that builds the command line the Java agent would use for a first
 * start and prints it, without starting anything. doRun gets a command line builder from the agent
 * and builds the argument list from the app name and home. It prints that list as one
 * space-separated line, with each argument passed through CmdUtil.wrap, and then prints the system
 * properties that the builder passes through the environment, one JVM option per line. Any
 * exception is logged and gives the ERROR exit code.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.run.JavaAgent;
import com.jetbrains.launcher.util.CmdUtil;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.StringUtil;
import com.jetbrains.launcher.util.java.JavaCommandLineBuilder;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Dev command that prints the command line which starting the application would run, with the
 * system properties that the launcher passes to it in the environment.
 */
public class GetAppLaunchCommand extends BaseCommand {
  @NotNull
  private static final String NAME = "get-app-launch-command";

  @NotNull
  private final Logger LOG = Logger.getLogger(GetAppLaunchCommand.class);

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
    // Only the Java agent builds a command line of its own.
    return args.isJavaApplication();
  }

  @NotNull
  @Override
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    // Errors-only mode keeps log output off standard output, so the printed command and properties
    // are all a caller reads there.
    return LoggerMode.CONSOLE_ERROR_ONLY;
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) {
    try {
      // The cast holds only when the facade is a JavaAgent; any other type throws
      // ClassCastException, which the catch below turns into ERROR.
      final JavaAgent agent = (JavaAgent) context.createAgentFacade();
      final JavaCommandLineBuilder builder = agent.createStartCommandLineBuilder(context.getArguments(), StartKind.FIRST_START);
      final List<String> command = builder.build(context.getAppConfig().getAppName(), context.getAppFiles().getAppHome());
      final StringBuilder sb = new StringBuilder();
      for (String arg : command) {
        // StringUtil.append puts a space before every argument but the first, so for the arguments
        // java, -Xmx1g and Main the line reads them in that order with single spaces between them,
        // each as CmdUtil.wrap returns it.
        StringUtil.append(sb, " ", CmdUtil.wrap(arg));
      }
      ConsoleLogger.system(sb.toString());
      // These properties are not in the built list, so they are printed after the command, each
      // formatted as a JVM system property option.
      for (Map.Entry<String, String> property : builder.getEnvSystemProperties().entrySet()) {
        ConsoleLogger.system(CmdUtil.createSystemPropertyJvmOption(property));
      }
      return LauncherExitCode.OK;
    }
    catch (Exception e) {
      ExceptionUtil.logError(LOG, "Failed to build the " + context.getAppConfig().getAppName().getName() + " launch command", e);
      return LauncherExitCode.ERROR;
    }
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "prints the command line that starts " + context.getAppConfig().getAppName().getName() +
                                 ", then the system properties passed to it (one per line)");
  }
}
