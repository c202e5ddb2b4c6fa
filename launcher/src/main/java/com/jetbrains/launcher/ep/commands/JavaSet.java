/*
 * Records a user-chosen Java runtime by checking a path argument and writing its absolute path
 * into the Java hint file from the context's app files. The path may name a Java home directory,
 * which JavaUtil.getJavaExecutable turns into an executable, or it may name the executable itself.
 * A missing argument throws an exception. Every other failure is logged and returned as ERROR.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.JavaUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class JavaSet extends BaseJavaSubCommand {
    @NotNull
    private static final String NAME = "set";

    @NotNull
    private final Logger LOG = Logger.getLogger(JavaSet.class);

    @Override
    @NotNull
    public String getName() {
        return NAME;
    }

    @NotNull
    @Override
    protected LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
        final List<String> applicationArguments = context.getArguments().getApplicationArguments();
        if (applicationArguments.isEmpty()) {
            throw new IllegalArgumentException();
        }

        // The path is kept as given here. Its absolute form is what gets logged and saved, so a
        // relative argument resolves against the process working directory.
        File path = new File(applicationArguments.get(0));

        if (!path.exists()) {
            LOG.error("Path does not exist: " + path.getAbsolutePath());
            return LauncherExitCode.ERROR;
        }

        if (path.isDirectory()) {
            // A directory is swapped for the executable found inside it. The check below then
            // tests that result, not the directory that was passed.
            path = JavaUtil.getJavaExecutable(path, false);
        }

        if (!JavaUtil.isJavaExecutable(path)) {
            LOG.error("Invalid Java executable: " + path.getAbsolutePath());
            return LauncherExitCode.ERROR;
        }

        try {
            // The hint file receives the absolute path as text. For example, an argument
            // jdk/bin/java given from /home/u is saved as /home/u/jdk/bin/java.
            FileUtil.saveText(context.getAppFiles().getJavaHintFile(), path.getAbsolutePath());
        } catch (IOException e) {
            ExceptionUtil.logError(LOG, "Failed to set Java path", e);
            return LauncherExitCode.ERROR;
        }

        return LauncherExitCode.OK;
    }

    @Override
    public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
        // The usage text says the Java is used only if it has a proper version and attributes.
        // This command itself checks only that the path is a Java executable.
        printer.print(getFullName() + " <path to Java home or Java executable>",
                "sets the specified Java to be explicitly used by " + context.getAppConfig().getAppName().getName() +
                        " if it has proper version and attributes");
    }
}
