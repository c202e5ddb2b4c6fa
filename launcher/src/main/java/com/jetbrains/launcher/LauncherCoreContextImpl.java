/*
 * Immutable holder that pairs the core arguments with the launcher configuration parsed for them;
 * both references are set once in the constructor and returned as is by the getters.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.configs.LauncherConfig;

import org.jetbrains.annotations.NotNull;

public class LauncherCoreContextImpl implements LauncherCoreContext {
  @NotNull
  private final CoreArguments myArgs;
  @NotNull
  private final LauncherConfig myLauncherConfig;

  public LauncherCoreContextImpl(@NotNull CoreArguments args, @NotNull LauncherConfig launcherConfig) {
    myArgs = args;
    myLauncherConfig = launcherConfig;
  }

  @NotNull
  public CoreArguments getArguments() {
    return myArgs;
  }

  @Override
  @NotNull
  public LauncherConfig getLauncherConfig() {
    return myLauncherConfig;
  }
}
