/*
 * Sends at most one serialized Response over a socket and remembers that it did; later write calls
 * send nothing and just return the socket.
 */
package com.jetbrains.launcher.transport;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;

public class ResponseWriterImpl implements ResponseWriter{

  private boolean myResponseIsWritten = false;
  @NotNull
  private final Socket mySocket;


  public ResponseWriterImpl(@NotNull Socket socket) {
    mySocket = socket;
  }

  @Override
  @NotNull
  public Socket write(@NotNull Response response) throws IOException {
    if (!myResponseIsWritten) {
      logResponse(response);

      // Flushing pushes the object out before the caller uses the returned socket.
      ObjectOutputStream outputStream = new ObjectOutputStream(mySocket.getOutputStream());
      outputStream.writeObject(response);
      outputStream.flush();

      myResponseIsWritten = true;
    }
    return mySocket;
  }

  /**
   * Hook called before the response is serialized, which subclasses can override to log it.
   */
  protected void logResponse(@NotNull Response response) {
    // do nothing
  }


  @Override
  public boolean isResponseWritten() {
    return myResponseIsWritten;
  }

}
