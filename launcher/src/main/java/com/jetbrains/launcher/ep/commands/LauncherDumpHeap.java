/*
 * Dumps the running launcher's heap by building a jmap command line for a given launcher process
 * ID and then reporting where the dump file went. createCmdLine picks the target file and stores
 * it in myFile, and processOutput reads that field, so on one instance createCmdLine has to run
 * before processOutput. With the short argument only the absolute path is printed; otherwise an
 * info sentence is. No timeout value is supplied, unlike the thread dump's 15 seconds.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.util.JavaUtil;
import com.jetbrains.launcher.util.RuntimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LauncherDumpHeap extends BaseLauncherDumpSubCommand {
  @NotNull
  public static final String NAME = "heap";

  /**
   * Dump target chosen in createCmdLine; null until that method has run.
   */
  private File myFile;

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    // Short mode narrows logging to errors, matching processOutput, which then prints the bare
    // path through ConsoleLogger.system instead of an info message.
    return isShort(args) ? LoggerMode.CONSOLE_ERROR_ONLY : LoggerMode.CONSOLE_ONLY;
  }

  @Override
  @Nullable
  protected Integer getTimeoutSeconds() {
    return null;
  }

  @NotNull
  @Override
  protected String[] createCmdLine(@NotNull LauncherContextEx ctx, int launcherPID) throws IOException {
    File jmap = JavaUtil.findJMapTool();
    // Throws before any file is chosen, so myFile stays unset when jmap cannot be located.
    if (jmap == null) throw new IOException("Failed to find \"jmap\"");
    myFile = RuntimeUtil.getLauncherHeapDumpFile(ctx.getAppFiles());
    return JavaUtil.getJMapToolCommandLine(jmap, myFile, launcherPID);
  }

  @Override
  protected void processOutput(@NotNull LauncherContextEx ctx, @NotNull List<String> stdOut) throws IOException {
    if (isShort(ctx.getArguments())) {
      ConsoleLogger.system(myFile.getAbsolutePath());
    }
    else {
      ConsoleLogger.info("Launcher heap was dumped to the file: " + myFile.getAbsolutePath());
    }
  }

  @Override
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull LauncherContext ctx) {
    printer.print(getFullName(), "dumps launcher heap, " + getComplexCommandUsageText());
  }

  @Override
  public void printStandaloneUsage(@NotNull final Command.UsagePrinter printer, @NotNull LauncherContext ctx) {
    printer.print(getFullName(), "dumps launcher heap to the file under the launcher logs directory");
    printer.print(getFullName() + " " + SHORT,
                  "same as \"" + getFullName() + "\", but prints to the console nothing but the absolute path of the created file");
  }
}
