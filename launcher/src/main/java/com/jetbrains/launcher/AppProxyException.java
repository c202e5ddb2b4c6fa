/*
 * Checked exception for failures to load or create the application wrapper. getMessage is declared
 * non-null because every constructor requires a message.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

public class AppProxyException extends Exception {

  public AppProxyException(@NotNull final String message) {
    super(message);
  }

  public AppProxyException(@NotNull final String message, final Throwable cause) {
    super(message, cause);
  }

  @Override
  @NotNull
  public String getMessage() {
    return super.getMessage();
  }
}
