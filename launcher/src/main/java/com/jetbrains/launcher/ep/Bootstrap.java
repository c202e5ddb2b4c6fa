package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.util.CmdUtil;
import com.jetbrains.launcher.util.SystemUtil;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Main class of the application wrapper jar: the first argument names the entry point, the rest
 * go to its main method. The launcher passes the system properties in the environment.
 */
public class Bootstrap {
  /**
   * Returns normally only after the chosen entry point's main returns; arguments after the first,
   * possibly none, go to it as a new array.
   */
  public static void main(@NotNull String[] args) throws Exception {
    // Properties are set first so the entry point's code already sees them when it starts.
    CmdUtil.setSystemProperties();
    Class<?> entryPoint = args.length == 0 ? null : new AppWrapperEntryPointsProvider().getEntryPoints().get(args[0]);
    if (entryPoint == null) {
      ConsoleLogger.error("Unknown entry point: " + (args.length == 0 ? "none is specified" : args[0]));
      SystemUtil.exit(AppExitCode.EXIT.getValue());
    }
    // The cast to Object passes the array as the single String[] argument instead of spreading it
    // as varargs.
    entryPoint.getMethod("main", String[].class).invoke(null, (Object)Arrays.copyOfRange(args, 1, args.length));
  }
}
