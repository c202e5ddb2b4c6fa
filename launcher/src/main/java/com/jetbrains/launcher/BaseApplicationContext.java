/*
 * Application-level context that exposes the wrapper arguments as command line and log settings
 * and adds a diagnostic service, which is built once per context from the arguments' application
 * files.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ApplicationContext;

import org.jetbrains.annotations.NotNull;

public abstract class BaseApplicationContext
    extends BaseContext
    implements ApplicationContext
{

  @NotNull
  private final DiagnosticService myDiagnosticService;

  protected BaseApplicationContext(@NotNull final AppWrapperArguments args) {
    super(args);
    myDiagnosticService = new DiagnosticServiceImpl(args.getAppFiles());
  }

  public boolean isService() {
    return myArgs.isService();
  }

  @NotNull
  public CommandLine getCommandLine() {
    // The single arguments object serves as both CommandLine and LogSettings, so both views read
    // the same data.
    return myArgs;
  }

  @NotNull
  public LogSettings getLogSettings() {
    return myArgs;
  }

  @NotNull
  public DiagnosticService getDiagnosticService() {
    return myDiagnosticService;
  }
}
