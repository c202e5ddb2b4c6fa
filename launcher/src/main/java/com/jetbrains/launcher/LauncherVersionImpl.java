/*
 * Holds a launcher version as the exact string given and returns it unchanged from asString, with
 * no parsing or validation.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

public class LauncherVersionImpl implements LauncherVersion {

  @NotNull
  private final String myVersionString;

  public LauncherVersionImpl(@NotNull String versionString) {
    myVersionString = versionString;
  }

  @Override
  @NotNull
  public String asString() {
    return myVersionString;
  }
}
