/*
 * Checked exception whose message is rewritten by the current context's UserMessageTransformer
 * before it is stored.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

public class InitException extends Exception {
  public InitException(@NotNull final String message) {
    super(UserMessageTransformer.transform(message));
  }

  public InitException(@NotNull final String message, @NotNull final Throwable cause) {
    super(UserMessageTransformer.transform(message), cause);
  }

  /**
   * Overridden only to declare the result non-null, since both constructors pass a transformed
   * message.
   */
  @NotNull
  @Override
  public String getMessage() {
    return super.getMessage();
  }
}
