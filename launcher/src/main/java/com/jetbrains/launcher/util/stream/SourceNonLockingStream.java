/*
 * Wraps an input stream so that reads never block inside the source. Each read polls available()
 * every 10 ms until data appears, then reads at most that many bytes. Once
 * treatNonAvailableInputAsEOF is set, an empty source ends the stream with -1; after close,
 * polling throws an IOException.
 */
package com.jetbrains.launcher.util.stream;

import com.jetbrains.launcher.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

class SourceNonLockingStream extends InputStream {
  @NotNull
  private final InputStream mySource;
  /**
   * Volatile so a flag set by another thread is seen by the polling loop.
   */
  private volatile boolean myTreatNonAvailableInputAsEOF = false;
  private volatile boolean myClosed = false;

  public SourceNonLockingStream(@NotNull final InputStream source) {
    mySource = source;
  }

  @Override
  public int read() throws IOException {
    return waitForInput() ? mySource.read() : -1;
  }

  @Override
  public int read(@NotNull final byte[] buf, final int offset, final int len) throws IOException {
    // A zero-length read returns 0 at once without polling.
    return len == 0 ? 0 : (waitForInput() ? mySource.read(buf, offset, Math.min(len, available())) : -1);
  }

  private boolean waitForInput() throws IOException {
    while (available() == 0) {
      if (myTreatNonAvailableInputAsEOF) return false;
      checkClosed();
      ThreadUtil.sleep(10L);
    }
    return true;
  }

  @Override
  public int available() throws IOException {
    return mySource.available();
  }

  private void checkClosed() throws IOException {
    if (myClosed) throw new IOException("Stream is closed");
  }

  public void treatNonAvailableInputAsEOF() {
    myTreatNonAvailableInputAsEOF = true;
  }

  @Override
  public void close() throws IOException {
    myClosed = true;
    mySource.close();
  }
}
