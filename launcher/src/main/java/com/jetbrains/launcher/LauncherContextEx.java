/*
 * Extends the launcher context with a check for whether it is obsolete, creation of an agent start
 * facade, access to the app state and status, error text for a disallowed state, and a context
 * bound to other arguments.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.lock.AppState;
import com.jetbrains.launcher.run.AgentStartFacade;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LauncherContextEx extends LauncherContext {

  boolean isObsolete();

  @NotNull
  AgentStartFacade createAgentFacade();

  @Nullable
  AppState getAppState() throws InitException;

  /**
   * isUserAction is passed through to the implementation; may throw InitException.
   */
  @NotNull
  StatusDescriptor getStatus(boolean isUserAction) throws InitException;

  @NotNull
  String getIllegalAppStateErrorText(@NotNull AppState requestedState);

  @NotNull
  LauncherContextEx withArguments(@NotNull Arguments arguments);

}
