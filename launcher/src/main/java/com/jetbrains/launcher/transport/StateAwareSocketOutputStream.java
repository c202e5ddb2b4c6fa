/*
 * Exposes a socket's output stream while a daemon thread watches its input to notice that the peer
 * has gone. Writers poll isClosed to learn this.
 */
package com.jetbrains.launcher.transport;

import com.jetbrains.launcher.JLThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;

public class StateAwareSocketOutputStream {
  @NotNull
  private final InputStream myInputStream;

  @NotNull
  private final OutputStream myOutputStream;

  private volatile boolean myClosed;

  public StateAwareSocketOutputStream(@NotNull Socket socket, @NotNull String description) throws IOException {
    myClosed = false;
    myInputStream = socket.getInputStream();
    myOutputStream = socket.getOutputStream();

    // Silence longer than ten seconds makes read throw SocketTimeoutException, an IOException,
    // which also marks the stream closed.
    socket.setSoTimeout(10000);
    final Thread thread = new JLThread("Socket Observer (" + description + ")") {
      {
        setDaemon(true);
      }

      @Override
      public void run() {
        try {
          while (!myClosed) {
            // read returns -1 at end of stream, which also counts as nonzero. Only zero bytes keep
            // the loop going.
            if (myInputStream.read() != 0) {
              myClosed = true;
            }
          }
        }
        catch (IOException e) {
          myClosed = true;
        }
      }
    };
    thread.start();
  }

  @NotNull
  public OutputStream getOutputStream() {
    return myOutputStream;
  }

  public boolean isClosed() {
    return myClosed;
  }

  /**
   * Flush failures are ignored, and this method does not close the socket.
   */
  public void finish() {
    try {
      myOutputStream.flush();
    }
    catch (IOException ignored) {
    }
  }
}
