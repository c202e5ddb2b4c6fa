/*
 * Prints launcher help text through the console error channel: the full command list, one
 * command's standalone usage, or an unknown-command notice. When built as a wrong-usage report, it
 * prints from its stored base command and unknown name and returns WRONG_USAGE. Otherwise it reads
 * sub-command names from the arguments starting at index 1. It resolves the first against all
 * commands and each later one as a sub-command of the one before, then prints usage for the last
 * match. It also serves as an argument-parser state whose next step resolves a word against all
 * commands.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherArgumentsParser;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.ep.Commands;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LoggerMode;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
public class Usage extends BaseCommand {
  @NotNull public static final String NAME = "help";

  @Nullable private final Command myBaseCommand;
  @Nullable private final String myUnknownCommandName;
  /**
   * When true, doRun ignores the parsed arguments and reports only from myBaseCommand and
   * myUnknownCommandName.
   */
  private final boolean myWrongUsage;

  public Usage() {
    this(null, null, false);
  }

  public Usage(@Nullable Command baseCommand,
               @Nullable String unknownCommandName,
               boolean wrongUsage) {
    myBaseCommand = baseCommand;
    myUnknownCommandName = unknownCommandName;
    myWrongUsage = wrongUsage;
  }

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  public String getOrderId() {
    return "l";
  }

  @Override
  @NotNull
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    return LoggerMode.CONSOLE_ERROR_ONLY;
  }

  @Override
  protected boolean readsFromOrWritesToLogsFolder() {
    return false;
  }

  @Override
  @NotNull
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) {
    if (myWrongUsage) {
      if (myUnknownCommandName != null) {
        // Prefixes the base command's full name so the notice shows the whole path; base "x" with
        // unknown "y" prints "Unknown command: x y", and with no base only "y" is printed.
        printUnknownCommand((myBaseCommand == null ? "" : (myBaseCommand.getFullName() + ' ')) + myUnknownCommandName);
      }

      if (myBaseCommand == null) {
        printWholeUsage(context);
      }
      else {
        printCommandUsage(myBaseCommand, context);
      }

      return LauncherExitCode.WRONG_USAGE;
    }

    Arguments args = context.getArguments();

    // Index 1 is the command to describe; null means help was given no command name, so the whole
    // list is printed.
    String commandName = args.getSubCommandName(1);
    if (commandName == null) {
      printWholeUsage(context);
      // These hints are printed only in dev mode, after the list of developer commands.
      if (args.containsDevOption()) {
        ConsoleLogger.error("Use \"--debug\" option to print debug information to the console");
        ConsoleLogger.error("Use \"--quiet\" option to print nothing but errors and important messages to the console");
        ConsoleLogger.error();
      }
      return LauncherExitCode.OK;
    }

    // An unknown first name ends with ERROR rather than WRONG_USAGE, since the help command itself
    // was used correctly.
    Command command = Commands.findCommand(commandName, Commands.getAllCommands(), args);
    if (command == null) {
      printUnknownCommand(commandName);
      return LauncherExitCode.ERROR;
    }

    // walk the remaining arguments down the sub-command chain
    int n = 1;
    // n is incremented before each read, so the first sub-command read is index 2; with "a" at 1
    // and "b" at 2, "b" is looked up under "a", index 3 gives null and b's usage is printed.
    while (true) {
      n++;
      String subCommandName = args.getSubCommandName(n);
      if (subCommandName == null) {
        printCommandUsage(command, context);
        return LauncherExitCode.OK;
      }

      Command subCommand = command.findSubCommand(subCommandName, args);
      if (subCommand == null) {
        // Reports the full path of the parent plus the failing name, so a nested typo shows where
        // in the chain it occurred.
        printUnknownCommand(command.getFullName() + ' ' + subCommandName);
        return LauncherExitCode.ERROR;
      }
      else {
        command = subCommand;
      }
    }
  }

  @Nullable
  @Override
  public LauncherArgumentsParser.State next(@NotNull String arg) {
    // Arguments are not parsed yet at this stage, so null is passed instead of an Arguments
    // object.
    return Commands.findCommand(arg, Commands.getAllCommands(), null);
  }

  @NotNull
  @Override
  public Command findSubCommand(@NotNull String subCommandName, @NotNull Arguments args) {
    // Accepts any name by returning itself, leaving the real lookup of each name to doRun.
    return this;
  }

  private static void printUnknownCommand(@NotNull String commandName) {
    ConsoleLogger.error("Unknown command: " + commandName);
  }

  private static void printWholeUsage(@NotNull LauncherContext context) {
    ConsoleLogger.error();
    ConsoleLogger.error("Usage:");
    ConsoleLogger.error("  " + getLauncherScript(context) + " <command>");
    ConsoleLogger.error();
    ConsoleLogger.error("<command> can be one of the following:");
    ConsoleLogger.error();
    printCommands(createUsagePrinter(), Commands.getAllCommands(), context);
  }

  protected static void printCommands(@NotNull Command.UsagePrinter printer, @NotNull List<? extends Command> commands, @NotNull LauncherContext context) {
    // With the dev option, only developer commands are listed; without it, only user commands.
    // System commands are never listed by this overload.
    Command.CommandType type = context.getArguments().containsDevOption() ? Command.CommandType.DEV_COMMAND : Command.CommandType.USER_COMMAND;
    printCommands(printer, commands, type, context);
  }

  protected static void printCommands(@NotNull Command.UsagePrinter printer,
                                      @NotNull List<? extends Command> commands,
                                      @NotNull Command.CommandType type,
                                      @NotNull LauncherContext context) {
    Arguments args = context.getArguments();
    for (Command command : commands) {
      // A command is printed only if it matches the requested type and reports itself available
      // for these arguments.
      if (command.getType(args) == type && command.isAvailable(args)) {
        command.printUsage(printer, context);
      }
    }
  }

  private static void printCommandUsage(@NotNull Command command, @NotNull LauncherContext context) {
    // System commands get a short notice in place of usage text.
    if (command.getType(context.getArguments()) == Command.CommandType.SYSTEM_COMMAND) {
      ConsoleLogger.error("This command should not be run manually");
    }
    else {
      ConsoleLogger.error();
      ConsoleLogger.error("Usage of the \"" + command.getFullName() + "\" command:");
      ConsoleLogger.error();
      command.printStandaloneUsage(createUsagePrinter(), context);
    }
  }

  @NotNull
  private static String getLauncherScript(@NotNull LauncherContext context) {
    StringBuilder sb = new StringBuilder();
    // Outside Windows the script path is prefixed with "/bin/sh " so the printed line can be run
    // as shown.
    if (!SystemInfo.isWindows) {
      sb.append("/bin/sh ");
    }
    sb.append(context.getAppFiles().getAppScriptFile().getAbsolutePath());
    return sb.toString();
  }

  @NotNull
  private static Command.UsagePrinter createUsagePrinter() {
    return new Command.UsagePrinter() {
      @Override
      public void print(@NotNull String command, @NotNull String description) {
        // Each entry prints the command indented two spaces, its description indented four, then a
        // blank line.
        ConsoleLogger.error("  " + command);
        ConsoleLogger.error("    " + description);
        ConsoleLogger.error();
      }
    };
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(NAME, "prints usage text");
    printer.print(NAME + " <command name>", "prints usage text for the specified command");
  }

  @Override
  public void printStandaloneUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    // Standalone usage adds a hint on how to list developer commands.
    printUsage(printer, context);
    ConsoleLogger.error("Use \"--dev\" option to print usage text for the developer commands");
    ConsoleLogger.error();
  }
}
