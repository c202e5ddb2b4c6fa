/*
 * Supplies the launcher with a single command, the Windows service command, returned as an
 * immutable one-element list.
 */
package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.ep.commands.WinService;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WinServiceCommandsProvider implements CommandsProvider {

  @Override
  @NotNull
  public List<Command> getCommands() {
    return Collections.<Command>singletonList(new WinService());
  }
}
