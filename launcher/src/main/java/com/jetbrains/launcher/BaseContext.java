/*
 * Common context base that stores the wrapper arguments and answers the application name, files
 * and launcher version by asking them on each call. Subclasses read myArgs directly.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.CommonContext;

import org.jetbrains.annotations.NotNull;

public abstract class BaseContext implements CommonContext {

  @NotNull
  protected final AppWrapperArguments myArgs;

  protected BaseContext(@NotNull final AppWrapperArguments args) {
    myArgs = args;
  }

  @NotNull
  public AppName getAppName() {
    return myArgs.getAppName();
  }

  @NotNull
  public AppFiles getAppFiles() {
    return myArgs.getAppFiles();
  }

  @NotNull
  public LauncherVersion getLauncherVersion() {
    return myArgs.getLauncherVersion();
  }
}
