/*
 * Holds a fixed port and authentication token pair, both set once in the constructor and only read
 * through getters.
 */
package com.jetbrains.launcher.transport;

import org.jetbrains.annotations.NotNull;

public class ConnectionData {
  private final int myPort;
  @NotNull
  private final String myAuthToken;

  public ConnectionData(final int port, @NotNull final String authToken) {
    myPort = port;
    myAuthToken = authToken;
  }

  public int getPort() {
    return myPort;
  }

  @NotNull
  public String getAuthToken() {
    return myAuthToken;
  }
}
