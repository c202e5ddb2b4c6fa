/*
 * Builds the list of launcher commands and picks one by name. The full list holds the core
 * commands plus those from every CommandsProvider plugin extension. getAllCommands() creates it on
 * demand and stores it in the current ProcessContext under a private key. findCommand matches
 * names exactly and, when arguments are given, skips commands that report themselves unavailable.
 * getCommand falls back to a Usage command when nothing matches, and the argument parser uses the
 * same lookup to recognise a command word.
 */
package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherArgumentsParser;
import com.jetbrains.launcher.ProcessContext;
import com.jetbrains.launcher.ep.commands.Attach;
import com.jetbrains.launcher.ep.commands.Configure;
import com.jetbrains.launcher.ep.commands.Do;
import com.jetbrains.launcher.ep.commands.Dump;
import com.jetbrains.launcher.ep.commands.Get;
import com.jetbrains.launcher.ep.commands.GetAppLaunchCommand;
import com.jetbrains.launcher.ep.commands.GetLaunchInfo;
import com.jetbrains.launcher.ep.commands.Java;
import com.jetbrains.launcher.ep.commands.Kill;
import com.jetbrains.launcher.ep.commands.Launcher;
import com.jetbrains.launcher.ep.commands.ListCommand;
import com.jetbrains.launcher.ep.commands.Lock;
import com.jetbrains.launcher.ep.commands.Pid;
import com.jetbrains.launcher.ep.commands.Rerun;
import com.jetbrains.launcher.ep.commands.Restart;
import com.jetbrains.launcher.ep.commands.Run;
import com.jetbrains.launcher.ep.commands.Start;
import com.jetbrains.launcher.ep.commands.Status;
import com.jetbrains.launcher.ep.commands.Stop;
import com.jetbrains.launcher.ep.commands.Unlock;
import com.jetbrains.launcher.ep.commands.Usage;
import com.jetbrains.launcher.plugins.PluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Commands {

  @NotNull
  private static final ProcessContext.Key<List<Command>> COMMANDS_KEY = new ProcessContext.Key<List<Command>>() {

    @NotNull
    public List<Command> createDefaultValue() {
      // The core list is copied into an ArrayList because Arrays.asList returns a fixed-size list,
      // and addAll on it would throw.
      final List<Command> commands = new ArrayList<Command>(getCoreCommands());
      final Iterable<CommandsProvider> commandsProviders = PluginManager.getInstance().loadExtensions(CommandsProvider.class);
      for (CommandsProvider commandsProvider : commandsProviders) {
        commands.addAll(commandsProvider.getCommands());
      }
      // Commands are ordered by order id, ignoring case, and not by name or insertion order.
      // findCommand returns the first match, so this order decides which of two available commands
      // with the same name wins. Collections.sort is stable, so commands with equal ids keep
      // core-before-plugin order.
      Collections.sort(commands, new Comparator<Command>() {
        public int compare(@NotNull final Command c1, @NotNull final Command c2) {
          return c1.getOrderId().compareToIgnoreCase(c2.getOrderId());
        }
      });
      return commands;
    }
  };

  @SuppressWarnings("unchecked")
  @NotNull
  private static List<Command> getCoreCommands() {
    return Arrays.<Command>asList(
      new Configure(),
      new Start(),
      new Run(),
      new Status(),
      new Stop(),
      new Restart(),
      new Rerun(),
      new Dump(),
      new Kill(),
      new Java(),
      new Usage(),
      new Pid(),
      new Attach(),
      new Get(),
      new Launcher(),
      new ListCommand(),
      new GetAppLaunchCommand(),
      new GetLaunchInfo(),
      new Lock(),
      new Unlock(),
      new Do()
    );
  }

  @NotNull
  public static Command getCommand(@Nullable final String commandName, @NotNull final Arguments args) {
    return getCommand(null, commandName, getAllCommands(), args);
  }

  @SuppressWarnings("deprecation")
  @NotNull
  public static <T extends Command> T getCommand(@Nullable final Command baseCommand,
                                                 @Nullable final String commandName,
                                                 @NotNull List<T> commands,
                                                 @NotNull final Arguments args) {
    // A null name skips the search and goes straight to the Usage fallback.
    final T command = commandName == null ? null : findCommand(commandName, commands, args);
    if (command != null) {
      return command;
    }
    // The fallback Usage gets the base command and the requested name, which may be null here. The
    // cast to T is unchecked.
    @SuppressWarnings("unchecked")
    T result = (T) new Usage(baseCommand, commandName, true);
    return result;
  }

  @Nullable
  public static <T extends Command> T findCommand(@NotNull final String commandName,
                                                  @NotNull List<T> commands,
                                                  @Nullable final Arguments args) {
    for (T command : commands) {
      if (command.getName().equals(commandName)) {
        // With null arguments, availability is not checked and the first name match is returned.
        // Otherwise an unavailable match is skipped, and a later command with the same name may
        // still be returned.
        if (args == null || command.isAvailable(args)) {
          return command;
        }
      }
    }
    return null;
  }

  @NotNull
  public static List<Command> getAllCommands() {
    // The list comes from the current ProcessContext; COMMANDS_KEY builds it when getOrCreateValue
    // finds none stored.
    return ProcessContext.get().getOrCreateValue(COMMANDS_KEY);
  }

  @NotNull
  public static LauncherArgumentsParser createLauncherArgumentsParser() {
    return new LauncherArgumentsParser() {
      @NotNull
      @Override
      public State getInitialState() {
        return new State() {
          @Nullable
          @Override
          public State next(@NotNull String arg) {
            // From the initial state, an argument that names a command moves to that command, so a
            // Command also serves as a parser State. Availability is ignored because no arguments
            // exist yet at this point. Any other argument returns null.
            return findCommand(arg, getAllCommands(), null);
          }
        };
      }
    };
  }
}
