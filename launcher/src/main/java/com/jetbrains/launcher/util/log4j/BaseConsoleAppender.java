/*
 * Log4j appender that formats events through a writer whose bytes go to whichever PrintStream the
 * subclass returns at that moment. The constructor builds the writer once, and the inner stream
 * asks for the target again on every call.
 */
package com.jetbrains.launcher.util.log4j;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.Layout;
import org.apache.log4j.WriterAppender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BaseConsoleAppender extends WriterAppender {
  protected BaseConsoleAppender() {
    this(null);
  }

  protected BaseConsoleAppender(@Nullable Layout layout) {
    if (layout != null) setLayout(layout);
    // The wrapped stream only forwards, so getOutputStream() is first called at the first write or
    // flush, not here.
    setWriter(createWriter(new ConsoleOutputStream()));
  }

  @NotNull
  protected abstract PrintStream getOutputStream();

  private class ConsoleOutputStream extends OutputStream {
    @Override
    public void write(int b) throws IOException {
      // Not cached, so a changed target takes effect at once.
      getOutputStream().write(b);
    }

    @Override
    public void write(@NotNull byte[] b) throws IOException {
      getOutputStream().write(b);
    }

    @Override
    public void write(@NotNull byte[] b, int off, int len) throws IOException {
      getOutputStream().write(b, off, len);
    }

    @Override
    public void close() {
      // do nothing so that the stream stays open
    }

    @Override
    public void flush() {
      // Passes the writer's flushes through to the current target.
      getOutputStream().flush();
    }
  }
}
