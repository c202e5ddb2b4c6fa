/*
 * Groups several subcommands under one name and hands all real work to whichever one the arguments
 * select. The subcommand name is read at mySubCommandIndex in the arguments, and resolution
 * recurses, so composites can nest. The group never runs itself or picks a logger mode; both
 * throw. Availability is true if any child is available. Usage output collapses to the single
 * child's usage when the group has only one member.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherArgumentsParser;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.ep.Commands;
import com.jetbrains.launcher.log.LoggerMode;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseCompositeCommand extends BaseCommand {

  @NotNull
  private final List<BaseCommand> mySubCommands;

  /**
   * Position in the argument list where this group's subcommand name is read; the
   * one-argument-list constructor sets it to 1.
   */
  private final int mySubCommandIndex;

  protected BaseCompositeCommand(@NotNull BaseCommand... subCommands) {
    this(1, subCommands);
  }

  protected BaseCompositeCommand(int subCommandIndex, @NotNull BaseCommand... subCommands) {
    super();
    // Arrays.asList gives a fixed-size list backed by the varargs array.
    mySubCommands = Arrays.asList(subCommands);
    mySubCommandIndex = subCommandIndex;
  }

  @Override
  public boolean isAvailable(@NotNull Arguments args) {
    for (BaseCommand subCommand : mySubCommands) {
      // An empty group is never available.
      if (subCommand.isAvailable(args)) return true;
    }
    return false;
  }

  @Override
  @NotNull
  protected BaseCommand getActualCommand(@NotNull Arguments args) {
    // Calls getActualCommand on the matched child as well, so a child that is itself a composite
    // resolves further down.
    return Commands.getCommand(this, args.getSubCommandName(mySubCommandIndex), mySubCommands, args).
      getActualCommand(args);
  }

  @Nullable
  @Override
  public LauncherArgumentsParser.State next(@NotNull String arg) {
    // Parser lookup passes null for the arguments, whereas findSubCommand below passes the real
    // ones.
    return Commands.findCommand(arg, mySubCommands, null);
  }

  @Nullable
  @Override
  public Command findSubCommand(@NotNull String subCommandName, @NotNull Arguments args) {
    return Commands.findCommand(subCommandName, mySubCommands, args);
  }


  @NotNull
  @Override
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    // Throws because a composite only routes; logging setup belongs to the command that
    // getActualCommand returns.
    throw new UnsupportedOperationException();
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) {
    // Throws for the same reason, so execution has to go through the resolved subcommand.
    throw new UnsupportedOperationException();
  }

  @Override
  public void printUsage(@NotNull UsagePrinter printer, @NotNull LauncherContext context) {
    if (mySubCommands.size() == 1) {
      mySubCommands.get(0).printUsage(printer, context);
    } else {
      printer.print(getFullName(), getUsageDescription(context));
    }
  }

  @NotNull
  protected String getUsageDescription(@NotNull LauncherContext context) {
    return getComplexCommandUsageText();
  }

  @Override
  public void printStandaloneUsage(@NotNull UsagePrinter printer, @NotNull LauncherContext context) {
    if (mySubCommands.size() == 1) {
      mySubCommands.get(0).printStandaloneUsage(printer, context);
    } else {
      // For a dev group, the listing is restricted to the DEV_COMMAND type.
      if (getType(context.getArguments()) == Command.CommandType.DEV_COMMAND) {
        Usage.printCommands(printer, mySubCommands, Command.CommandType.DEV_COMMAND, context);
      } else {
        Usage.printCommands(printer, mySubCommands, context);
      }
      printAdditionalStandaloneUsageInfo();
    }
  }

  /**
   * Hook for subclasses to add text after the subcommand listing; this default adds nothing.
   */
  protected void printAdditionalStandaloneUsageInfo() {
    // do nothing
  }
}
