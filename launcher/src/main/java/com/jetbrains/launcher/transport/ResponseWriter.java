/*
 * Sends a response back over the connection and reports whether one has been sent.
 */
package com.jetbrains.launcher.transport;

import java.io.IOException;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;

public interface ResponseWriter {
  @NotNull
  Socket write(@NotNull Response response) throws IOException;

  boolean isResponseWritten();
}
