/*
 * Lets commands accept an optional "soft" launcher parameter: collectPossibleArgs registers it as
 * a known argument, and isSoft reports whether it was given.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

abstract class BaseSoftModeSupportingCommand extends BaseCommand {
  @NotNull
  protected static final String SOFT = "soft";

  @Override
  protected void collectPossibleArgs(@NotNull final Set<String> possibleArgs) {
    possibleArgs.add(SOFT);
  }

  protected static boolean isSoft(@NotNull final Arguments args) {
    return args.containsLauncherParam(SOFT);
  }
}
