/*
 * File names of shell and batch scripts and native libraries, with separate 32-bit and 64-bit DLL
 * names for the console handler.
 */
package com.jetbrains.launcher.constants;

import org.jetbrains.annotations.NotNull;

public interface LauncherBinaryFiles {

  @NotNull String FIND_JAVA_BAT = "findJava.bat";
  @NotNull String FIND_JAVA_SH = "findJava.sh";

  @NotNull String CONSOLE_HANDLER = "JetBrains.ConsoleHandler";
  @NotNull String CONSOLE_HANDLER_32_DLL = "JetBrains.ConsoleHandler32.dll";
  @NotNull String CONSOLE_HANDLER_64_DLL = "JetBrains.ConsoleHandler64.dll";

  @NotNull String MAC_DAEMON_SH = "mac.daemon.sh";
}
