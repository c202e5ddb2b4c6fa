/*
 * Signals that a request was sent but its reply could not be read.
 */
package com.jetbrains.launcher.transport;

public class NoResponseException extends Exception {

  public NoResponseException(String message, Throwable cause) {
    super(message, cause);
  }
}
