/*
 * Sends serialized Request objects over one TCP socket to a launcher endpoint on
 * TransportConstants.HOST and reads back one serialized Response per call. The socket is closed
 * either by close or by a step registered with Destroyer. close removes that step first so it does
 * not run later against this client. After an OK_STREAM response, openStream hands the same socket
 * over as a long-lived observed stream.
 */
package com.jetbrains.launcher.transport;

import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.DestroyerStep;
import com.jetbrains.launcher.util.FileUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
public class Client implements Closeable {

  @NotNull
  private final Socket mySocket;

  @NotNull
  private final DestroyerStep myDestroyerStep;

  public Client(int port) throws IOException {
    mySocket = new Socket(TransportConstants.HOST, port);
    // Registered so that a Destroyer run closes the socket even when close is never called.
    myDestroyerStep = Destroyer.get().addStep(new Runnable() {
      public void run() {
        FileUtil.close(new Closeable() {
          public void close() throws IOException {
            doClose();
          }
        });
      }
    });
  }

  @NotNull
  public Response send(@NotNull Request request, @Nullable Integer timeoutSeconds) throws IOException, NoResponseException {
    // A fresh ObjectOutputStream writes a new stream header on every call, which matches the fresh
    // ObjectInputStream used for each reply below.
    final ObjectOutputStream out = new ObjectOutputStream(mySocket.getOutputStream());
    out.writeObject(request);
    out.flush();

    final InputStream inputStream = new TimeoutAwareSocketInputStream(mySocket, timeoutSeconds);
    final Response response;
    try {
      final Object object = new ObjectInputStream(inputStream).readObject();
      if(object instanceof Response) {
        response = (Response) object;
      } else {
        throw new ClassCastException("Failed to cast \"" + object.getClass().getName() + "\" to \"" + Response.class.getName() + "\"");
      }
    }
    catch (SocketTimeoutException e) {
      throw new IOException("Request execution timeout (" + timeoutSeconds + " seconds) exceeded", e);
    }
    catch (IOException e) {
      throw new NoResponseException(e.getMessage(), e);
    }
    catch (Exception e) {
      throw new IOException(e.getMessage(), e);
    }
    return response;
  }

  @NotNull
  public StateAwareSocketInputStream openStream(@NotNull Request request, @Nullable Integer timeoutSeconds) throws IOException, NoResponseException {
    final Response response = send(request, timeoutSeconds);
    if (response.getCode() != TransportConstants.RESPONSE_CODE_OK_STREAM) {
      throw new IOException("No stream in response: \"" + response.describe() + "\"");
    }
    mySocket.setSoTimeout(0);// no read timeout for the returned stream
    return new StateAwareSocketInputStream(mySocket, "Request: " + request.describe());
  }

  public void close() throws IOException {
    myDestroyerStep.remove();
    doClose();
  }
  private void doClose() throws IOException {
    mySocket.close();
  }
}
