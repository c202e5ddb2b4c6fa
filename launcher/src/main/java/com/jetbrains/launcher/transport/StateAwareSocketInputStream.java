/*
 * Wraps a socket's input stream and detects peer loss by having a daemon thread write byte 0 to
 * the socket once a second. The first failed write marks the stream closed, which also stops the
 * thread. finish sends byte 1 instead and ignores any failure.
 */
package com.jetbrains.launcher.transport;

import com.jetbrains.launcher.JLThread;
import com.jetbrains.launcher.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;

public class StateAwareSocketInputStream {

  @NotNull
  private final InputStream myInputStream;

  @NotNull
  private final OutputStream myOutputStream;

  /**
   * Written by the observer thread and read by other threads, hence volatile; once true it never
   * returns to false.
   */
  private volatile boolean myClosed = false;

  public StateAwareSocketInputStream(@NotNull final Socket socket, @NotNull String description) throws IOException {
    myInputStream = socket.getInputStream();
    myOutputStream = socket.getOutputStream();
    new JLThread("Socket Observer (" + description + ")") {
      {
        // Daemon so the heartbeat thread never keeps the JVM alive.
        setDaemon(true);
      }

      @Override
      public void run() {
        try {
          while (!myClosed) {
            writeAndFlush(0);
            ThreadUtil.sleep(1000);
          }
        }
        catch (IOException e) {
          myClosed = true;
        }
      }
    }.start();
  }

  @NotNull
  public InputStream getInputStream() {
    return myInputStream;
  }

  public boolean isClosed() {
    return myClosed;
  }

  public void finish() {
    try {
      writeAndFlush(1);
    }
    catch (IOException ignore) {
      //do nothing
    }
  }

  private void writeAndFlush(int b) throws IOException {
    myOutputStream.write(b);
    myOutputStream.flush();
  }
}
