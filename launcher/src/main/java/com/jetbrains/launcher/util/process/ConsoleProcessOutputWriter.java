/*
 * Forwards each line of a child process's standard output to the console logger at info level and
 * each error-stream line at error level.
 */
package com.jetbrains.launcher.util.process;

import com.jetbrains.launcher.log.ConsoleLogger;

import org.jetbrains.annotations.NotNull;

public class ConsoleProcessOutputWriter extends ProcessOutputLineListener {
  protected void outputLine(@NotNull ProcessOutputPart outputPart) {
    ConsoleLogger.info(outputPart.getText());
  }

  protected void errorLine(@NotNull ProcessOutputPart outputPart) {
    ConsoleLogger.error(outputPart.getText());
  }
}
