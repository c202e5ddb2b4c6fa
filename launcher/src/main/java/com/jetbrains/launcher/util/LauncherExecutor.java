/*
 * Starts the launcher as a separate Java process. It builds a command line that uses the launcher
 * library folder, runs with the application home as its working directory, and takes the given
 * strings as program arguments. The builder is fully configured in getCommandLineBuilder before
 * startLauncher calls build, reads the environment system properties from it and passes both to
 * CmdUtil.executeJava.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.log.SafeLogger;
import com.jetbrains.launcher.util.java.InvalidJvmOptionException;
import com.jetbrains.launcher.util.java.JavaCommandLineBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LauncherExecutor {

  @NotNull private final SafeLogger LOG = new SafeLogger(Logger.getLogger(LauncherExecutor.class));
  @NotNull private final LauncherContext myContext;

  public LauncherExecutor(@NotNull LauncherContext context) {
    myContext = context;
  }

  @NotNull
  public Process startLauncher(@NotNull String... command) throws IOException, InvalidJvmOptionException {
    AppFiles appFiles = myContext.getAppFiles();

    File appHome = appFiles.getAppHome();
    final JavaCommandLineBuilder builder = getCommandLineBuilder(appHome,
                                                                 appFiles.getLauncherLibFolder(),
                                                                 command);
    // The application name with " Launcher" appended is passed to build together with the
    // application home.
    List<String> cmdLine = builder.build(myContext.getAppConfig().getAppName().withSuffix(" Launcher"), appHome);
    Map<String, String> envSystemProperties = builder.getEnvSystemProperties();

    LOG.safeDebug("Starting launcher process with command: " + cmdLine + " (at path: \"" + appHome.getAbsolutePath() + "\", " +
                  "system properties: " + envSystemProperties + ")");
    // The application home is used as the working directory of the new process.
    return CmdUtil.executeJava(appHome, cmdLine, envSystemProperties);
  }

  @NotNull
  private static JavaCommandLineBuilder getCommandLineBuilder(@NotNull File workDir, @NotNull File libDir, @NotNull String[] command) throws InvalidJvmOptionException {
    final JavaCommandLineBuilder builder = new JavaCommandLineBuilder(workDir, libDir, null);
    // The builder is set to use javaw. It adds JVM options taken from the JL_LAUNCHER_OPTS
    // environment variable and system properties from CmdUtil.getSpecifiedEnvSystemProperties. It
    // also passes the agent and launcher system properties through.
    builder.setUseJavaw(true);
    builder.addJvmOptionsFromEnvVariable("JL_LAUNCHER_OPTS");
    builder.addEnvSystemProperties(CmdUtil.getSpecifiedEnvSystemProperties());
    builder.passAgentSystemPropertiesThrough();
    builder.passLauncherSystemPropertiesThrough();

    // The caller's command strings become the program arguments of the launcher process.
    builder.addProgramArgs(Arrays.asList(command));
    return builder;
  }
}
