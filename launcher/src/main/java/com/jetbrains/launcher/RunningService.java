package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.ShutdownException;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.launcher.exceptions.StatusException;

import org.jetbrains.annotations.NotNull;

/**
 * Implement this interface to provide your application logic.
 */
public interface RunningService {

  /**
   * Activate the application
   */
  void start(@NotNull StartupContext context) throws StartupException;

  /**
   * Returns application status descriptor.
   */
  @NotNull
  StatusDescriptor getStatus(@NotNull StatusContext context) throws StatusException;

  /**
   * Shutdown the application and return its exit code.
   */
  @NotNull
  AppExitCode shutdown(@NotNull ShutdownContext context) throws ShutdownException;
}
