package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.AppWrapperArguments;
import com.jetbrains.launcher.BaseApplicationContext;
import com.jetbrains.launcher.Initializer;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.exceptions.ConfiguringException;
import com.jetbrains.launcher.util.ConfiguringArgumentsParser;
import com.jetbrains.launcher.util.SystemUtil;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point of the configuring process: hands the properties given to "configure" to the
 * application's configuring service and exits with the outcome.
 */
public class AppConfigurator extends BaseApplicationContext implements ConfiguringContext {
  @NotNull private final ConfiguringArgumentsParser myArgumentsParser;

  /**
   * The process always exits here, with the code that configure produced.
   */
  public static void main(@NotNull final String[] args) {
    final LauncherExitCode exitCode = Initializer.runWithContext(new Initializer.LauncherProcess() {
      @NotNull
      public LauncherExitCode run() {
        return configure(new AppWrapperArguments(args));
      }
    });
    SystemUtil.exit(exitCode.getValue());
  }

  @NotNull
  private static LauncherExitCode configure(@NotNull AppWrapperArguments args) {
    // The constructor runs inside this try, so argument errors also end as an exit code instead of
    // an uncaught exception.
    try {
      AppConfigurator configurator = new AppConfigurator(args);
      args.createConfiguringService(configurator).configure(configurator);
      return LauncherExitCode.OK;
    }
    catch (ConfiguringException e) {
      args.getLogger().appError(e);
      // A ConfiguringException carries its own exit code. Any other throwable becomes ERROR.
      return e.getExitCode();
    }
    catch (Throwable e) {
      args.getLogger().internalError("Failed to configure " + args.getAppName().getName(), e);
      return LauncherExitCode.ERROR;
    }
  }

  private AppConfigurator(@NotNull AppWrapperArguments args) throws ConfiguringException {
    super(args);
    try {
      // The arguments also hold what the wrapper itself takes, so unknown arguments are let through.
      myArgumentsParser = new ConfiguringArgumentsParser(args.getApplicationArguments(), args.getAppFiles(), true);
    }
    catch (IllegalArgumentException e) {
      // Rewrapped so bad arguments take the ConfiguringException path and its exit code.
      throw new ConfiguringException(e.getMessage(), e);
    }
  }

  @NotNull
  @Override
  public Map<String, String> getProperties() throws ConfiguringException {
    try {
      // An IOException while reading the properties surfaces as a ConfiguringException.
      return myArgumentsParser.getProperties();
    }
    catch (IOException e) {
      throw new ConfiguringException("Failed to read properties: " + e.getMessage(), e);
    }
  }

  /**
   * Every property given to "configure" counts as exported: the arguments parser tells no others
   * apart.
   */
  @NotNull
  @Override
  public Map<String, String> getProperties(boolean onlyExported) throws ConfiguringException {
    return getProperties();
  }
}
