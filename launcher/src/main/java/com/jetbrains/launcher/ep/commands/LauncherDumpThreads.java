/*
 * Dumps the launcher's threads by building a jstack command line for the launcher process ID, then
 * handling jstack's standard output lines. Without the to-file argument every line is echoed with
 * ConsoleLogger.system. With it, the lines are written to a thread dump file, and then either its
 * bare path (short) or an info message is printed. The logger mode and the usage text follow the
 * same three cases: plain, to-file, and to-file short. A 15-second timeout value is supplied.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.JavaUtil;
import com.jetbrains.launcher.util.RuntimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LauncherDumpThreads extends BaseLauncherDumpSubCommand {
  @NotNull
  public static final String NAME = "threads";

  @NotNull
  private static final String TO_FILE = "to-file";

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @Override
  protected void collectPossibleArgs(@NotNull Set<String> result) {
    super.collectPossibleArgs(result);
    // Registers to-file next to the base class's possible arguments; isToFile later checks for it.
    result.add(TO_FILE);
  }

  @Override
  @NotNull
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    // Only the to-file message case uses CONSOLE_ONLY. For example, plain "threads" and "threads
    // to-file short" both give CONSOLE_ERROR_ONLY, and their output goes through
    // ConsoleLogger.system.
    return isToFile(args) && !isShort(args) ? LoggerMode.CONSOLE_ONLY : LoggerMode.CONSOLE_ERROR_ONLY;
  }

  @Override
  @Nullable
  protected Integer getTimeoutSeconds() {
    return 15;
  }

  @NotNull
  @Override
  protected String[] createCmdLine(@NotNull LauncherContextEx ctx, int launcherPID) throws IOException {
    File jstack = JavaUtil.findJStackTool();
    if (jstack == null) throw new IOException("Failed to find \"jstack\"");
    return JavaUtil.getJStackToolCommandLine(jstack, launcherPID);
  }

  @Override
  protected void processOutput(@NotNull LauncherContextEx ctx, @NotNull List<String> stdOut) throws IOException {
    Arguments args = ctx.getArguments();
    if (isToFile(args)) {
      final File dumpFile = RuntimeUtil.getLauncherThreadDumpFile(ctx.getAppFiles());
      // The file holds the raw jstack lines unchanged and in their original order.
      FileUtil.writeLines(dumpFile, stdOut);
      if (isShort(args)) {
        ConsoleLogger.system(dumpFile.getAbsolutePath());
      }
      else {
        ConsoleLogger.info("Launcher threads were dumped to the file: " + dumpFile.getAbsolutePath());
      }
    }
    else {
      // Console mode ignores short: the lines are printed one by one and no file is created.
      for (String line : stdOut) {
        ConsoleLogger.system(line);
      }
    }
  }

  private static boolean isToFile(@NotNull Arguments args) {
    return args.containsLauncherParam(TO_FILE);
  }

  @Override
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull LauncherContext ctx) {
    printer.print(getFullName(), "dumps launcher threads, " + getComplexCommandUsageText());
  }

  @Override
  public void printStandaloneUsage(@NotNull final Command.UsagePrinter printer, @NotNull LauncherContext ctx) {
    printer.print(getFullName(), "dumps launcher threads to the console");
    final String command = getFullName() + " " + TO_FILE;
    printer.print(command, "dumps launcher threads to the file under the launcher logs directory");
    printer.print(command + " " + SHORT,
                  "same as \"" + command + "\", but prints to the console nothing but the absolute path of the created file");
  }
}
