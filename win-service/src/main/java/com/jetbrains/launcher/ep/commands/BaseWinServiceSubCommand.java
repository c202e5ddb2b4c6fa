/*
 * Holds the Windows-specific hooks that the service subcommands share. They name the service and
 * fill the service config template with values from the app config and the file layout. They also
 * read an earlier service name back out of existing config text, and build command lines for
 * sc.exe, net.exe and the JetService executable. The logs and work directory paths in the config
 * are worked out relative to the config file's parent directory. The name from getWinServiceName
 * goes into both the template and the net.exe line.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppConfigFiles;
import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.constants.WinServiceConfigConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BaseWinServiceSubCommand extends BaseServiceSubCommand {

  @NotNull
  private final Logger LOG = Logger.getLogger(BaseWinServiceSubCommand.class);

  @NotNull
  private static final String SERVICE_NAME_PREFIX = "<name>";
  @NotNull
  private static final String SERVICE_NAME_SUFFIX = "</name>";

  @Override
  @NotNull
  protected String getServiceCommandName() {
    return "service";
  }

  @NotNull
  protected String getServiceTypeName() {
    return "service";
  }

  @NotNull
  protected String getServiceNameName() {
    return "name";
  }

  @NotNull
  @Override
  protected BaseServiceSubCommand createServiceUninstallCommand() {
    return new WinServiceUninstall();
  }

  @Nullable
  @Override
  protected String doGetOldServiceName(@NotNull String configText) {
    // Takes the text between the first <name> and the next </name> after it, trimmed, so "<name>
    // MySvc </name>" gives "MySvc". If either tag is missing the result is null. The closing tag
    // is searched only from the end of the opening one, so an earlier stray </name> is ignored.
    final int serviceNameStartPos = configText.indexOf(SERVICE_NAME_PREFIX);
    if (serviceNameStartPos == -1) {
      return null;
    }

    final int startPos = serviceNameStartPos + SERVICE_NAME_PREFIX.length();
    final int endPos = configText.indexOf(SERVICE_NAME_SUFFIX, startPos);
    if (endPos == -1) {
      return null;
    }

    return configText.substring(startPos, endPos).trim();
  }

  @Override
  @NotNull
  protected String getCurrentServiceName(@NotNull final LauncherContext context) {
    return context.getAppConfig().getWinServiceName();
  }

  /**
   * On Windows XP no process runs and the caller's defaultValue is returned. Otherwise "sc.exe
   * GetDisplayName <name>" runs from the app home, and the service counts as existing only when
   * the default exit code converter yields LauncherExitCode.OK.
   */
  protected boolean serviceExists(@NotNull final LauncherContext context, @NotNull String serviceName, boolean defaultValue) {
    if (SystemInfo.isWindowsXP) {
      return defaultValue;
    }

    final List<String> cmd = Arrays.asList("sc.exe", "GetDisplayName", serviceName);
    final LauncherExitCode result = runProcess(context.getAppFiles().getAppHome(), cmd, true, LOG,
                                               BaseProcessBasedCommand.ExitCodeConverter.DEFAULT);
    return result == LauncherExitCode.OK;
  }

  @Override
  @NotNull
  protected String getServiceConfigDistFileName() {
    return WinServiceConfigConstants.WIN_SERVICE_CONFIG_DIST_FILE_NAME;
  }

  @NotNull
  @Override
  public File getServiceConfigFile(@NotNull AppConfigFiles appConfigFiles) {
    return appConfigFiles.getWinServiceConfigFile();
  }

  @NotNull
  @Override
  protected String prepareConfigText(@NotNull String text, @NotNull File serviceConfigFile, @NotNull LauncherContext context)
    throws IOException {
    // The logs and work paths are computed relative to this directory, so a config path with no
    // parent part is rejected with an IOException.
    final File serviceBaseDir = serviceConfigFile.getParentFile();
    if (serviceBaseDir == null) {
      throw new IOException("Failed to get parent file for: " + serviceConfigFile.getAbsolutePath());
    }

    final AppFilesEx appFiles = context.getAppFiles();
    final AppConfig appConfig = context.getAppConfig();

    // Each placeholder token is replaced at every place it occurs. The stop timeout is turned into
    // whole minutes by integer division plus one: 90 seconds gives 90/60+1 = 2, and 120 seconds
    // gives 3.
    return text.replace("#%$!-WIN-SERVICE-NAME-!$%#", appConfig.getWinServiceName())
      .replace("#%$!-APP-DISPLAY-NAME-!$%#", appConfig.getAppName().getName())
      .replace("#%$!-APP-DESCRIPTION-!$%#", appConfig.getAppDescription())
      .replace("#%$!-LOGS-DIR-!$%#", getServiceLogsDirPath(appFiles, serviceBaseDir))
      .replace("#%$!-STARTED-MARKER-!$%#", WinServiceConfigConstants.STARTED_MARKER)
      .replace("#%$!-STOP-TIMEOUT-MINUTES-!$%#", String.valueOf(appConfig.getStopTimeoutSeconds() / 60 + 1))
      .replace("#%$!-WORK-DIR-!$%#", getServiceWorkDirPath(appFiles, serviceBaseDir));
  }

  @NotNull
  private static String getServiceLogsDirPath(@NotNull AppFiles appFiles, @NotNull File serviceBaseDir) {
    return getServiceFilePath(appFiles, serviceBaseDir, appFiles.getLauncherLogsFolder());
  }

  @NotNull
  private static String getServiceWorkDirPath(@NotNull AppFiles appFiles, @NotNull File serviceBaseDir) {
    return getServiceFilePath(appFiles, serviceBaseDir, appFiles.getAppHome());
  }

  @NotNull
  private static String getServiceFilePath(@NotNull AppFiles appFiles, @NotNull File serviceBaseDir, @NotNull File serviceFile) {
    // The logs and the work directory both go through this one call with the same base directory,
    // so a change here affects both placeholders.
    return appFiles.getBaseFiles().getMovingSafePath(serviceBaseDir, serviceFile);
  }

  @NotNull
  protected static List<String> getNetExeCmdLine(@NotNull final LauncherContext context, @NotNull String command) {
    // Yields exactly three elements: net.exe, the given command, and the configured Windows
    // service name.
    return new ArrayList<String>() {{
      add("net.exe");
      add(command);
      add(context.getAppConfig().getWinServiceName());
    }};
  }

  @NotNull
  protected static List<String> getJetServiceCmdLine(@NotNull final LauncherContext context, @NotNull String command) {
    // The order is the executable's absolute path, the command, a /settings= option with the
    // Windows service config file from AppFiles, and then every application argument as given.
    return new ArrayList<String>() {{
      final AppFiles appFiles = context.getAppFiles();

      add(appFiles.getJetServiceExecutable().getAbsolutePath());
      add(command);
      add("/settings=" + appFiles.getWinServiceConfigFile().getAbsolutePath());

      addAll(context.getArguments().getApplicationArguments());
    }};
  }
}
