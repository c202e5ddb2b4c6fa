/*
 * Declares a launcher extension that supplies the commands it contributes as a list.
 */
package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.LauncherExtension;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface CommandsProvider extends LauncherExtension {

  @NotNull
  List<Command> getCommands();
}
