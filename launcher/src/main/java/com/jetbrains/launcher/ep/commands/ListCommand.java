/*
 * Groups the list subcommands under the name "list" as a developer command. The constructor passes
 * ListJvmOptions to BaseCompositeCommand as its single child.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.ep.Command;

import org.jetbrains.annotations.NotNull;

public class ListCommand extends BaseCompositeCommand {
    @NotNull
    public static final String NAME = "list";

    public ListCommand() {
        super(new ListJvmOptions());
    }

    @Override
    @NotNull
    public String getName() {
        return NAME;
    }

    @Override
    @NotNull
    public String getOrderId() {
        return "e";
    }

    @Override
    @NotNull
    public Command.CommandType getType(@NotNull Arguments args) {
        return Command.CommandType.DEV_COMMAND;
    }
}
