/*
 * Standalone launcher entry point. It builds the arguments from the application home and the
 * command line, picks a command by name and runs it inside a launcher context. It then exits the
 * JVM with that command's exit code. MainEmbedded shares doMain and passes true for embedded mode.
 */
package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.CoreArguments;
import com.jetbrains.launcher.Initializer;
import com.jetbrains.launcher.JLThread;
import com.jetbrains.launcher.LauncherContextFactory;
import com.jetbrains.launcher.LauncherCoreContextFactory;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.SystemUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class Main {

  public static void main(@NotNull String[] args) {
    JLThread.setPrefix("[JL] ");
    // Standard input is closed before any command runs, so no command can read from the console.
    FileUtil.close(System.in);
    SystemUtil.exit(doMain(args, false));
  }

  static int doMain(@NotNull final String[] args, final boolean isEmbeddedMode) {
    return Initializer.runWithContext(new Initializer.LauncherProcess() {
      @NotNull
      public LauncherExitCode run() {
        Arguments arguments = prepareArguments(AppHome.get(), args, isEmbeddedMode);
        // A missing or unknown command name gives a Usage command here instead of an error.
        Command command = Commands.getCommand(arguments.getCommandName(), arguments);
        return command.run(arguments);
      }
    }).getValue();
  }

  @NotNull
  private static Arguments prepareArguments(@NotNull final File appHome, @NotNull final String[] args, final boolean isEmbeddedMode) {
    final CoreArguments coreArgs = LauncherCoreContextFactory.createCoreArguments(appHome);
    return LauncherContextFactory.createArguments(coreArgs, isEmbeddedMode, args);
  }
}
