/*
 * Wraps a socket's input stream so that every read shares one overall deadline instead of a
 * per-read timeout. The constructor fixes the deadline once. Before each read, updateTimeout sets
 * the socket's SO_TIMEOUT to the time still left, so a run of slow reads cannot outlast the
 * deadline. With no timeout, SO_TIMEOUT is set to 0, meaning reads block without limit. The skip,
 * available, close, mark and reset methods delegate directly and do not check the deadline.
 */
package com.jetbrains.launcher.transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeoutAwareSocketInputStream extends InputStream {

  @NotNull private final Socket mySocket;
  @NotNull private final InputStream myInputStream;
  /**
   * This is an absolute time in epoch milliseconds, or null when reads have no limit.
   */
  @Nullable private final Long myDeadline;

  public TimeoutAwareSocketInputStream(@NotNull Socket socket, @Nullable Integer timeoutSeconds) throws IOException {
    mySocket = socket;
    myInputStream = mySocket.getInputStream();
    myDeadline = getDeadline(timeoutSeconds);
    if (myDeadline == null) {
      mySocket.setSoTimeout(0);
    }
  }

  @Nullable
  private static Long getDeadline(@Nullable Integer timeoutSeconds) throws IOException {
    if (timeoutSeconds == null) {
      return null;
    }
    // Multiplying by a long avoids int overflow. A value of 3,000,000 seconds gives 3,000,000,000
    // ms, which exceeds Integer.MAX_VALUE and is rejected because setSoTimeout takes an int.
    long timeoutMillis = timeoutSeconds * 1000L;
    if (timeoutMillis > Integer.MAX_VALUE) {
      throw new IOException("Too long timeout: " + timeoutMillis);
    }
    return new Date().getTime() + timeoutMillis;
  }

  @Override
  public int read() throws IOException {
    updateTimeout();
    return myInputStream.read();
  }

  @Override
  public int read(@NotNull byte[] b) throws IOException {
    updateTimeout();
    return myInputStream.read(b);
  }

  @Override
  public int read(@NotNull byte[] b, int off, int len) throws IOException {
    updateTimeout();
    return myInputStream.read(b, off, len);
  }

  private void updateTimeout() throws IOException {
    if (myDeadline != null) {
      // For example, with a 5000 ms deadline and 2000 ms already spent, SO_TIMEOUT becomes 3000.
      // The remaining time is thrown on at zero or below because setSoTimeout(0) would mean wait
      // forever.
      long timeout = myDeadline - new Date().getTime();
      if (timeout <= 0) {
        throw new SocketTimeoutException();
      }
      mySocket.setSoTimeout((int)timeout);
    }
  }

  @Override
  public long skip(long n) throws IOException {
    return myInputStream.skip(n);
  }

  @Override
  public int available() throws IOException {
    return myInputStream.available();
  }

  @Override
  public void close() throws IOException {
    myInputStream.close();
  }

  @Override
  public synchronized void mark(int readLimit) {
    myInputStream.mark(readLimit);
  }

  @Override
  public synchronized void reset() throws IOException {
    myInputStream.reset();
  }

  @Override
  public boolean markSupported() {
    return myInputStream.markSupported();
  }
}
