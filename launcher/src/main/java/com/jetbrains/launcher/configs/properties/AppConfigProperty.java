/*
 * Describes one named application setting that checks whether it may be used with given arguments
 * and converts between its raw and resolved forms.
 */
package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AppConfigProperty {
  @NotNull
  String getName();

  void checkIsApplicable(@NotNull Arguments arguments) throws InitException;

  @Nullable
  String resolveValue(@NotNull LauncherContext context);

  /**
   * Maps a resolved value back to raw form, throwing InitException when it cannot.
   */
  @NotNull
  String toRawValue(@NotNull LauncherContext context, @NotNull String resolvedValue) throws InitException;
}
