/*
 * Registers the daemon command group, a single MacDaemon instance, as this module's only provided
 * command.
 */
package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.ep.commands.MacDaemon;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MacDaemonCommandsProvider implements CommandsProvider {
  @NotNull
  @Override
  public List<Command> getCommands() {
    return Collections.<Command>singletonList(new MacDaemon());
  }
}
