/*
 * Provides the base for commands that run an external process from the application home directory
 * and map its exit status to a launcher exit code. doRun asks the subclass for a command line and
 * treats null as nothing to do. runProcess starts the process with the launcher's own environment
 * variables added. It streams the process output into the log with a prefix, waits for the process
 * to exit and converts the exit status. A failed start or an interrupted wait returns ERROR.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ProcessEnvironment;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.util.LauncherUtil;
import com.jetbrains.launcher.util.process.ProcessHandler;
import com.jetbrains.launcher.util.process.ProcessUtilEx;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseProcessBasedCommand extends BaseCommand {
  @NotNull
  private final Logger LOG = Logger.getLogger(BaseProcessBasedCommand.class);

  @Override
  @NotNull
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    return LoggerMode.LAUNCHER;
  }

  @Override
  @NotNull
  protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
    List<String> cmdLine = buildProcessCmdLine(context);
    // A null command line is a normal outcome, not a failure, so it returns OK without starting
    // anything.
    if (cmdLine == null) {
      // nothing to run
      return LauncherExitCode.OK;
    }

    // Output is logged with isDebug false, and the exit status is mapped by the subclass's
    // converter.
    return runProcess(context.getAppFiles().getAppHome(), cmdLine, false, LOG, createExitCodeConverter());
  }

  @NotNull
  protected abstract ExitCodeConverter createExitCodeConverter();

  @NotNull
  protected static LauncherExitCode runProcess(@NotNull File workDir,
                                               @NotNull List<String> cmdLine,
                                               boolean isDebug,
                                               @NotNull Logger log,
                                               @NotNull final ExitCodeConverter exitCodeConverter) {
    log.debug("Starting process: " + cmdLine + " (at path: " + workDir.getAbsolutePath() + ")");
    Process process;
    try {
      ProcessBuilder builder = new ProcessBuilder(cmdLine).directory(workDir);
      // putAll overwrites inherited variables that share a key, so the launcher's own values take
      // precedence in the child.
      builder.environment().putAll(ProcessEnvironment.getOwn());
      process = builder.start();
    }
    catch (IOException e) {
      log.error("Failed to execute command \"" + cmdLine + "\": " + e.getMessage());
      return LauncherExitCode.ERROR;
    }

    String logPrefix = LauncherUtil.getProcessLogPrefix(cmdLine);
    // forward the process output to the log while waiting for it to finish
    ProcessHandler processHandler = ProcessUtilEx.toLog(ProcessHandler.builder(process), log, isDebug).withPrefix(logPrefix).build();
    // The handler drains the output while waitFor blocks, so the child cannot stall on a full
    // output pipe.
    processHandler.start();
    try {
      return exitCodeConverter.toLauncherExitCode(process.waitFor());
    }
    catch (InterruptedException e) {
      log.warn("Process interrupted");
      return LauncherExitCode.ERROR;
    }
    finally {
      // Runs after both the normal and the interrupted wait, so the output handler is always
      // finished once it has been started.
      processHandler.finish();
    }
  }

  @Nullable
  protected abstract List<String> buildProcessCmdLine(@NotNull LauncherContext context);

  /**
   * Maps a raw process exit status to a launcher result. DEFAULT maps 0 to OK and any other value,
   * such as 3 or -1, to ERROR.
   */
  protected interface ExitCodeConverter {
    @NotNull
    ExitCodeConverter DEFAULT = new ExitCodeConverter() {
      @Override
      @NotNull
      public LauncherExitCode toLauncherExitCode(int exitCode) {
        return exitCode == 0 ? LauncherExitCode.OK : LauncherExitCode.ERROR;
      }
    };

    @NotNull
    LauncherExitCode toLauncherExitCode(int exitCode);
  }
}
