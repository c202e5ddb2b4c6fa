/*
 * Helpers that pipe a process's output into a log4j Logger and judge from its exit code whether it
 * failed. checkHasNotFailedImmediately attaches such a logging listener, lets the process run for
 * one second, detaches the handler, and then checks whether the process has already exited with a
 * nonzero code.
 */
package com.jetbrains.launcher.util.process;

import com.jetbrains.launcher.util.ThreadUtil;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessUtilEx {

  public static boolean checkHasNotFailedImmediately(@NotNull Process process,
                                                     @NotNull Logger log,
                                                     @Nullable String logPrefix,
                                                     @NotNull String tooShortRunTimeErrorMessage) {
    final ProcessHandler processHandler = toLog(ProcessHandler.builder(process), log)
        .withPrefix(logPrefix)
        .doNotDestroyProcessOnExit()
        .build();
    try {
      processHandler.start();
      waitASecond();
    } finally {
      // Cancelling in finally stops the handler even if starting or waiting throws.
      processHandler.cancel();
    }
    // A process still running after the second counts as not failed.
    if (hasFailed(process, log)) {
      log.error(tooShortRunTimeErrorMessage);
      return false;
    }
    return true;
  }

  private static void waitASecond() {
    ThreadUtil.sleep(1000L);
  }

  private static boolean hasFailed(@NotNull Process process, @NotNull Logger log) {
    try {
      final int exitCode = process.exitValue();
      return hasFailed(exitCode, log);
    } catch (IllegalThreadStateException ignore) {    // if process is not finished
      return false;
    }
  }

  public static boolean hasFailed(int exitCode, @NotNull Logger log) {
    final String message = "Process exited with code: " + exitCode;
    // Only zero is success; for example, exit code 1 logs an error and returns true.
    if (exitCode == 0) {
      log.info(message);
      return false;
    } else {
      log.error(message);
      return true;
    }
  }

  @NotNull
  public static ProcessHandler.ProcessHandlerBuilder toLog(@NotNull ProcessHandler.ProcessHandlerPreBuilder builder, @NotNull final Logger logger) {
    return toLog(builder, logger, false);
  }

  @NotNull
  public static ProcessHandler.ProcessHandlerBuilder toLog(@NotNull ProcessHandler.ProcessHandlerPreBuilder builder, @NotNull final Logger logger, final boolean debug) {
    return builder.withListener(new ProcessOutputLineListener(32768) {
      @Override
      protected void outputLine(@NotNull ProcessOutputPart outputPart) {
        // The debug flag only lowers stdout lines to debug level; stderr lines always go to error.
        if (debug)
          logger.debug(getLogMessage(outputPart));
        else
          logger.info(getLogMessage(outputPart));
      }

      @Override
      protected void errorLine(@NotNull ProcessOutputPart outputPart) {
        logger.error(getLogMessage(outputPart));
      }
    });
  }

  @NotNull
  private static String getLogMessage(@NotNull ProcessOutputPart outputPart) {
    // Marks cut fragments: text 'abc' taken from the middle of a line logs as '[...]abc[...]',
    // while a full line logs unchanged.
    return (outputPart.isLineStart() ? "" : "[...]") + outputPart.getText() + (outputPart.isLineEnd() ? "" : "[...]");
  }
}
