/*
 * Declares a factory that builds an application's configuring and running services from its
 * ApplicationContext.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ApplicationContext;

import org.jetbrains.annotations.NotNull;

/** Application facade contract */
public interface ApplicationFacade {

  /**
   * Supplies the service whose configure step runs.
   */
  @NotNull
  ConfiguringService createConfiguringService(@NotNull ApplicationContext context);

  /**
   * Supplies the service that starts and stops.
   */
  @NotNull
  RunningService createRunningService(@NotNull ApplicationContext context);
}
