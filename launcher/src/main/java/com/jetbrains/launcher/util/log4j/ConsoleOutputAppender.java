/*
 * Log4j appender that hands Console.getOut() to BaseConsoleAppender as its output stream. It may
 * be built with a layout, or with none.
 */
package com.jetbrains.launcher.util.log4j;

import com.jetbrains.launcher.log.Console;

import java.io.PrintStream;

import org.apache.log4j.Layout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsoleOutputAppender extends BaseConsoleAppender {
  public ConsoleOutputAppender() {
    super();
  }

  public ConsoleOutputAppender(@Nullable Layout layout) {
    super(layout);
  }

  @NotNull
  @Override
  protected PrintStream getOutputStream() {
    return Console.getOut();
  }
}
