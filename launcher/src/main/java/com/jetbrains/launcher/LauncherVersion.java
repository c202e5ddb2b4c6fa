/*
 * Declares a wrapper that gives the launcher version as text.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

/** Launcher version wrapper. */
public interface LauncherVersion {

  @NotNull String asString();
}
