package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

/** Application status. */
public enum Status {
  /**
   * getText is what users see; ERROR reads as "not running", not as an error.
   */
  STARTING("starting"),
  RUNNING("running"),
  SHUTTING_DOWN("shutting down"),
  CONFIGURING("configuring"),
  ERROR("not running");

  @NotNull private final String myText;

  Status(@NotNull String text) {
    myText = text;
  }

  /** Returns the status as it is shown to the user. */
  @NotNull
  public String getText() {
    return myText;
  }
}
