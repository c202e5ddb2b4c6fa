package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Application status with an optional message. The application side sends {@link #asString()}, the
 * launcher reads it back with {@link #parse(String)}.
 */
public class StatusDescriptor {
  /**
   * Only the first separator splits, so "RUNNING:a:b" gives the message "a:b".
   */
  @NotNull private static final String SEPARATOR = ":";

  @NotNull public static final StatusDescriptor ERROR = new StatusDescriptor(Status.ERROR, null);

  @NotNull private final Status myStatus;
  @Nullable private final String myMessage;

  public StatusDescriptor(@NotNull Status status, @Nullable String message) {
    myStatus = status;
    myMessage = message;
  }

  @NotNull
  public static StatusDescriptor error(@Nullable String message) {
    return new StatusDescriptor(Status.ERROR, message);
  }

  /**
   * Reads the text written by {@link #asString()}; text that names no status becomes an error
   * status with the text as its message.
   */
  @NotNull
  public static StatusDescriptor parse(@Nullable String text) {
    if (text == null) return ERROR;
    int sepPos = text.indexOf(SEPARATOR);
    // The name is trimmed and then compared case-sensitively with enum names, not with display
    // texts.
    String statusName = (sepPos == -1 ? text : text.substring(0, sepPos)).trim();
    for (Status status : Status.values()) {
      if (status.name().equals(statusName)) {
        // The message is not trimmed, and "RUNNING:" yields an empty message rather than null.
        return new StatusDescriptor(status, sepPos == -1 ? null : text.substring(sepPos + SEPARATOR.length()));
      }
    }
    // An unknown name keeps the whole original text, separator included, as the message.
    return error(text);
  }

  @NotNull
  public Status getStatus() {
    return myStatus;
  }

  public boolean is(@NotNull Status status) {
    return myStatus == status;
  }

  public boolean isAlive() {
    return myStatus != Status.ERROR;
  }

  @NotNull
  public String asString() {
    return myMessage == null ? myStatus.name() : myStatus.name() + SEPARATOR + myMessage;
  }

  @NotNull
  public String asHumanReadableString(@NotNull String capitalizedAppName) {
    return capitalizedAppName + " is " + myStatus.getText() + (myMessage == null ? "" : ": " + myMessage);
  }
}
