package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.CommandLine;
import com.jetbrains.launcher.DiagnosticService;
import com.jetbrains.launcher.LogSettings;

import org.jetbrains.annotations.NotNull;

/** Application context. */
public interface ApplicationContext extends CommonContext {

  /** Returns whether the application runs as a service. */
  boolean isService();

  /** Returns the command-line passed to current application process. */
  @NotNull
  CommandLine getCommandLine();

  /** Provides access to the log settings service. */
  @NotNull
  LogSettings getLogSettings();

  /** Provides access to the Diagnostic service. */
  @NotNull
  DiagnosticService getDiagnosticService();
}
