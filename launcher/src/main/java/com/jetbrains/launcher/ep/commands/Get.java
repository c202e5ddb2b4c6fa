/*
 * Implements a developer command that looks up a launcher configuration property and prints its
 * resolved value. The property name is the first application argument and is looked up in the map
 * returned by AppConfigImpl.getAllProperties(). The value is then resolved against the running
 * launcher context. Logging runs in CONSOLE_ERROR_ONLY mode, and the value itself is written with
 * ConsoleLogger.system.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.configs.AppConfigImpl;
import com.jetbrains.launcher.configs.properties.AppConfigProperty;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LoggerMode;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Get extends BaseCommand {
    @NotNull
    private static final String NAME = "get";

    @Override
    @NotNull
    public String getName() {
        return NAME;
    }

    @Override
    @NotNull
    public String getOrderId() {
        return "c";
    }

    @Override
    @NotNull
    public Command.CommandType getType(@NotNull Arguments args) {
        return Command.CommandType.DEV_COMMAND;
    }

    @NotNull
    @Override
    protected LoggerMode getLoggerMode(@NotNull Arguments args) {
        return LoggerMode.CONSOLE_ERROR_ONLY;
    }

    @NotNull
    @Override
    protected LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
        final List<String> applicationArguments = context.getArguments().getApplicationArguments();
        // Arguments after the first are ignored. With no arguments at all, the command throws an
        // IllegalArgumentException with no message, not an InitException.
        if (applicationArguments.isEmpty()) {
            throw new IllegalArgumentException();
        }

        final String propertyName = applicationArguments.get(0);
        // The lookup uses the exact key, so an unknown name yields null and becomes an
        // InitException that includes the name.
        final AppConfigProperty property = AppConfigImpl.getAllProperties().get(propertyName);
        if (property == null) {
            throw new InitException("Unknown JetLauncher property: " + propertyName);
        }

        final String propertyValue = property.resolveValue(context);
        // A property that resolves to null prints nothing and returns exit code NO, which keeps it
        // apart from OK, where a value was printed.
        if (propertyValue == null) {
            return LauncherExitCode.NO;
        }

        ConsoleLogger.system(propertyValue);
        return LauncherExitCode.OK;
    }

    @Override
    public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
        printer.print(getFullName() + " <property name>", "prints the value of the specified JetLauncher property");
    }
}
