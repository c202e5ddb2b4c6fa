/*
 * Callback that receives the launcher context when it changes and may fail with InitException.
 */
package com.jetbrains.launcher.run;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;

import org.jetbrains.annotations.NotNull;

public interface LauncherContextListener {
  void launcherContextChanged(@NotNull LauncherContext launcherContext) throws InitException;
}
