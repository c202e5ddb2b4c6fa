/*
 * Prints the process ID of the launched application as a developer command. The ID is read from
 * the app files with RuntimeUtil.loadAppPid and written with ConsoleLogger.system while logging
 * runs in errors-only mode. An IOException while reading is reported as the application not
 * running: a short error line is logged, then the stack trace with the cause message, and the
 * command returns ERROR.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.RuntimeUtil;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Pid extends BaseCommand {
    @NotNull
    private static final String NAME = "pid";

    @NotNull
    private final Logger LOG = Logger.getLogger(Pid.class);

    @Override
    @NotNull
    public String getName() {
        return NAME;
    }

    @Override
    @NotNull
    public String getOrderId() {
        return "b";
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
    protected LauncherExitCode doRun(@NotNull LauncherContextEx context) {
        try {
            // String.valueOf turns the loaded ID into text, so an ID of 4321 prints as "4321".
            ConsoleLogger.system(String.valueOf(RuntimeUtil.loadAppPid(context.getAppFiles())));
            return LauncherExitCode.OK;
        }
        catch (IOException e) {
            // The error line uses the capitalized app name. The second call passes the exception
            // itself so logStackTrace can record its trace.
            LOG.error(context.getAppConfig().getAppName().getCapitalizedName() + " is not running");
            ExceptionUtil.logStackTrace(LOG, "Failed to read process ID: " + e.getMessage(), e);
            return LauncherExitCode.ERROR;
        }
    }

    @Override
    public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
        printer.print(getFullName(), "prints " + context.getAppConfig().getAppName().getName() + " process ID");
    }
}
