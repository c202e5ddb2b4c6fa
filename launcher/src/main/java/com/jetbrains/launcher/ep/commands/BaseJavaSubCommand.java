/*
 * Base for subcommands shown as "java <name>", which log only errors to the console and report
 * that they do not read or write the logs folder.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.log.LoggerMode;

import org.jetbrains.annotations.NotNull;

abstract class BaseJavaSubCommand extends BaseCommand {

  @NotNull
  @Override
  public String getFullName() {
    return "java " + getName();
  }

  @NotNull
  @Override
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    return LoggerMode.CONSOLE_ERROR_ONLY;
  }

  @Override
  protected boolean readsFromOrWritesToLogsFolder() {
    return false;
  }
}
