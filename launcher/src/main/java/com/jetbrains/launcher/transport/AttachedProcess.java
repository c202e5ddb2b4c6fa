/*
 * Presents a process started elsewhere as a java.lang.Process. Its output and error come from two
 * socket streams, and its stdin rejects every write. It counts as finished once destroy was called
 * or either socket stream is marked closed. The exit code only tells a destroy apart from any
 * other ending, and subclasses supply the real termination in doDestroy.
 */
package com.jetbrains.launcher.transport;

import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.util.TimeoutException;
import com.jetbrains.launcher.util.WaitFor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * "Fake" Process object implementation used for managing externally started processes.
 */
public abstract class AttachedProcess extends Process {

  @NotNull private final OutputStream myStdin;
  @NotNull private final StateAwareSocketInputStream myStdout;
  @NotNull private final StateAwareSocketInputStream myStderr;

  /**
   * Set only by destroy; volatile because waitFor and exitValue may read it on other threads.
   */
  private volatile boolean myDestroyed = false;

  public AttachedProcess(@NotNull StateAwareSocketInputStream stdout, @NotNull StateAwareSocketInputStream stderr) {
    myStdin = new FakeOutputStream();
    myStdout = stdout;
    myStderr = stderr;
  }

  public OutputStream getOutputStream() {
    return myStdin;
  }

  public InputStream getInputStream() {
    return myStdout.getInputStream();
  }

  public InputStream getErrorStream() {
    return myStderr.getInputStream();
  }

  public int waitFor() throws InterruptedException {
    try {
      // Polls isFinished, and a timeout from the wait is swallowed so the cleanup below still
      // runs.
      new WaitFor<RuntimeException>(null) {
        protected boolean condition() {
          return isFinished();
        }
      };
    } catch (TimeoutException ignore) {
    }

    // This path does not set myDestroyed, so a process that ended by itself reports OK unless
    // destroy was called.
    doDestroy();
    return doGetExitValue();
  }

  public int exitValue() {
    if (isFinished()) {
      return doGetExitValue();
    } else {
      throw new IllegalThreadStateException();
    }
  }

  private int doGetExitValue() {
    return myDestroyed ? LauncherExitCode.INTERRUPTED.getValue() : LauncherExitCode.OK.getValue();
  }

  public void destroy() {
    doDestroy();
    myDestroyed = true;
  }

  protected abstract void doDestroy();

  private boolean isFinished() {
    return myDestroyed || myStdout.isClosed() || myStderr.isClosed();
  }

  private static class FakeOutputStream extends OutputStream {
    public void write(int b) throws IOException {
      throw new IOException("Stream is not available");
    }
  }
}
