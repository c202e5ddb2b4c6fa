package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

/** Application name wrapper. */
public interface AppName {
  /** Returns the name as it is configured. */
  @NotNull
  String getName();

  /** Returns the name with its first letter in upper case. */
  @NotNull
  String getCapitalizedName();

  /** Returns the name with the first letter of every word in upper case. */
  @NotNull
  String getAllWordsCapitalizedName();

  /** Returns the name followed by the given suffix. */
  @NotNull
  AppName withSuffix(@NotNull String suffix);
}
