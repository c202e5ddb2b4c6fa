package com.jetbrains.launcher.util.stream;

import com.jetbrains.launcher.JLThread;
import com.jetbrains.launcher.util.Event;
import com.jetbrains.launcher.util.FileUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractAsyncReader<R extends Closeable> extends JLThread {
  @NotNull
  private final SourceNonLockingStream mySource;
  @NotNull
  private final Event.SimpleEvent myReadingFinishedEvent = new Event.SimpleEvent();
  private volatile boolean myCancelled = false;
  private volatile IOException myError;

  protected AbstractAsyncReader(@NotNull final String threadName, @NotNull final InputStream source) {
    super(threadName);
    // Daemon so a reader blocked on a process stream does not keep the JVM alive.
    setDaemon(true);
    mySource = new SourceNonLockingStream(source);
  }

  public void cancel() {
    // Set before closing the source so the IOException caused by the close is not recorded as an
    // error.
    myCancelled = true;
    FileUtil.close(mySource);
  }

  /**
   * Signals the reader that it will receive no more input and so can finish
   */
  public void prepareToFinish() {
    mySource.treatNonAvailableInputAsEOF();
  }

  /**
   * Waits for full processing of output. Should be called after {@link com.jetbrains.launcher.util.stream.AbstractAsyncReader#prepareToFinish()}.
   */
  public void waitFor() {
    myReadingFinishedEvent.waitFor();
  }

  @Override
  public void run() {
    R reader = null;
    try {
      reader = createReader(mySource);
      // doRead returns false at end of input; cancellation is checked between reads only.
      while (!myCancelled && doRead(reader)) { /* read */ }
    } catch (IOException e) {
      if (!myCancelled) {
        myError = e;
      }
    } finally {
      FileUtil.close(reader);
      // Fired in finally so waitFor returns even when reading fails or is cancelled.
      myReadingFinishedEvent.fire();
    }
  }

  /**
   * Returns an exception if raised during output processing, or {@code null} otherwise.
   * To have a correct status, {@link #waitFor()} should be called first.
   */
  @Nullable
  public IOException getError() {
    return myError;
  }

  @NotNull
  protected abstract R createReader(@NotNull final InputStream source) throws IOException;

  protected abstract boolean doRead(@NotNull final R reader) throws IOException;

}
