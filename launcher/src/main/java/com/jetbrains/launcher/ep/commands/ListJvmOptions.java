/*
 * Prints the JVM options that the launcher resolves for a Java application, one per line. It gets
 * an agent facade from the context and casts it to JavaAgent. It then determines the application's
 * Java and reads the JVM options for that Java. It prints the plain options first, then each
 * environment-derived system property rendered as an option. Any exception along the way is logged
 * and mapped to ERROR.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.configs.AppJavaInfo;
import com.jetbrains.launcher.configs.JvmOptions;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.run.JavaAgent;
import com.jetbrains.launcher.util.CmdUtil;
import com.jetbrains.launcher.util.ExceptionUtil;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ListJvmOptions extends BaseListSubCommand {
    @NotNull
    private static final String NAME = "jvm-options";

    @NotNull
    private final Logger LOG = Logger.getLogger(ListJvmOptions.class);

    @Override
    @NotNull
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isAvailable(@NotNull Arguments args) {
        // JVM options can be requested for Java application only
        return args.isJavaApplication();
    }

    @Override
    protected boolean readsFromOrWritesToLogsFolder() {
        return false;
    }

    @NotNull
    @Override
    protected LauncherExitCode doRun(@NotNull LauncherContextEx context) {
        try {
            final Arguments args = context.getArguments();
            // A facade of another type throws ClassCastException, which the catch below turns into
            // ERROR.
            final JavaAgent agentFacade = (JavaAgent) context.createAgentFacade();
            final AppJavaInfo appJavaInfo = agentFacade.determineAppJava(args);
            // Options are read for the Java found on the previous line, so determineAppJava must
            // run before this call.
            final JvmOptions jvmOptions = agentFacade.readAppJvmOptions(args, appJavaInfo, true);

            for (final String jvmOption : jvmOptions.getJvmOptions()) {
                ConsoleLogger.system(jvmOption);
            }

            // System properties are printed after the plain options. CmdUtil turns each map entry,
            // such as key a with value b, into a single option string.
            for (Map.Entry<String, String> property : jvmOptions.getEnvSystemProperties().entrySet()) {
                ConsoleLogger.system(CmdUtil.createSystemPropertyJvmOption(property));
            }

            return LauncherExitCode.OK;
        }
        catch (Exception e) {
            ExceptionUtil.logError(LOG, "Failed to list " + context.getAppConfig().getAppName().getName() + " JVM options", e);
            return LauncherExitCode.ERROR;
        }
    }

    @Override
    public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
        printer.print(getFullName(), "resolves and lists all " + context.getAppConfig().getAppName().getName() + " JVM options (one option per line)");
    }
}
