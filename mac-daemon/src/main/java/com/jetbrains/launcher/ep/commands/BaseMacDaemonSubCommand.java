/*
 * Shared base for the daemon subcommands that manage a macOS daemon through a shell script and
 * launchctl. It supplies the mac-specific answers that BaseServiceSubCommand asks for: the label
 * from the app config is the service name, the daemon config file is built from a template by
 * replacing placeholder tokens, and an old label is read back out of existing config text. Every
 * run first checks for root, returning WRONG_USAGE otherwise, and then hands off to runUnderRoot.
 * Subclasses supply the script command word and may append extra script arguments after the fixed
 * ones.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppConfigFiles;
import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.constants.MacDaemonConfigConstants;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BaseMacDaemonSubCommand extends BaseServiceSubCommand {
  @NotNull
  private static final String LABEL_PREFIX = "<key>Label</key>";
  @NotNull
  private static final String LABEL_BEFORE = "<string>";
  @NotNull
  private static final String LABEL_AFTER = "</string>";
  @NotNull
  private final Logger LOG = Logger.getLogger(BaseMacDaemonSubCommand.class);

  @NotNull
  @Override
  protected String getServiceCommandName() {
    return MacDaemon.NAME;
  }

  @NotNull
  @Override
  protected String getServiceTypeName() {
    return MacDaemon.NAME;
  }

  @NotNull
  @Override
  protected String getServiceNameName() {
    return "label";
  }

  @NotNull
  @Override
  protected BaseServiceSubCommand createServiceUninstallCommand() {
    return new MacDaemonUninstall();
  }

  @Override
  protected int getIllegalStateExitCodeValue() {
    return 1;
  }

  @Nullable
  @Override
  protected String doGetOldServiceName(@NotNull String configText) {
    // Finds the label value in config text; for example, "<key>Label</key>\n  <string> my.label
    // </string>" yields "my.label", and any missing marker gives null.
    int startIndex = configText.indexOf(LABEL_PREFIX);
    if (startIndex == -1) {
      return null;
    }

    startIndex += LABEL_PREFIX.length();
    int stringIndex = configText.indexOf(LABEL_BEFORE, startIndex);
    if (stringIndex == -1) {
      return null;
    }
    String substring = configText.substring(startIndex, stringIndex);
    // A '<' between the key and the next <string> means another tag sits in between, so that
    // string is not the label's value and null is returned.
    if (substring.contains("<")) {
      return null;
    }

    startIndex = stringIndex + LABEL_BEFORE.length();
    int endIndex = configText.indexOf(LABEL_AFTER, startIndex);
    if (endIndex == -1) {
      return null;
    }
    // The value is trimmed, so whitespace inside the string tags is dropped.
    return configText.substring(startIndex, endIndex).trim();
  }


  @NotNull
  @Override
  protected String getCurrentServiceName(@NotNull LauncherContext context) {
    // mac daemon label
    return context.getAppConfig().getMacDaemonLabel();
  }

  @Override
  protected boolean serviceExists(@NotNull LauncherContext context, @NotNull String serviceName, boolean defaultValue) {
    // The defaultValue flag is not used here; the result is true only when the script's "exists"
    // check exits with LauncherExitCode.OK.
    List<String> cmdLine = Arrays.asList(
        "/bin/sh", context.getAppFiles().getMacDaemonScriptFile().getAbsolutePath(), "exists", serviceName
    );

    LauncherExitCode exitCode = BaseProcessBasedCommand.runProcess(
        context.getAppFiles().getAppHome(),
        cmdLine,
        true,

        LOG,
        BaseProcessBasedCommand.ExitCodeConverter.DEFAULT
    );
    return exitCode == LauncherExitCode.OK;
  }

  protected boolean serviceLoaded(@NotNull LauncherContext context, boolean defaultValue) {
    try {
      //noinspection SpellCheckingInspection
      ProcessUtil.ExecutionResult execResult =
          ProcessUtil.runCommand(null, new String[]{"launchctl", "list"});

      // When launchctl fails or throws, the result is the defaultValue flag itself, not false,
      // so the caller chooses which way an unknown state is reported.
      if (execResult.getExitCode() != 0) {
        LOG.debug("Failed to check if daemon is loaded: launchctl exited with code " + execResult.getExitCode());
        return defaultValue;
      }

      //noinspection SpellCheckingInspection
      String daemonLabel = context.getAppConfig().getMacDaemonLabel();


      // Each stdout line of "launchctl list" is matched against the configured label as a whole
      // token, not as a plain substring.
      for (String line : execResult.getStdout()) {
        if (isDaemonLine(line, daemonLabel)) {
          return true;
        }
      }

      return false;
    } catch (Exception e) {
      ExceptionUtil.logDebug(LOG, "Failed to check if daemon is loaded", e);
      return defaultValue;
    }
  }

  @SuppressWarnings("SpellCheckingInspection")
  private static boolean isDaemonLine(@NotNull String line, @NotNull String daemonLabel) {
    // One character is taken on each side of the match, then trimmed, so it equals the label only
    // when whitespace or the line edge bounds it. For "123\t0\tcom.x.daemon" the slice
    // "\tcom.x.daemon" trims to the label, giving true; for "com.x.daemon2" the slice keeps the
    // trailing "2", giving false.
    int pos = line.indexOf(daemonLabel);
    if (pos == -1) {
      return false;
    }

    int posEnd = pos + daemonLabel.length();
    int before = pos == 0 ? pos : pos - 1;
    int after = posEnd == line.length() ? posEnd : posEnd + 1;
    String substring = line.substring(before, after).trim();
    return substring.equals(daemonLabel);
  }

  @NotNull
  @Override
  protected String getServiceConfigDistFileName() {
    return MacDaemonConfigConstants.MAC_DAEMON_CONFIG_DIST_FILE_NAME;
  }

  @NotNull
  @Override
  public File getServiceConfigFile(@NotNull AppConfigFiles appConfigFiles) {
    return appConfigFiles.getMacDaemonConfigFile();
  }

  @SuppressWarnings("SpellCheckingInspection")
  @NotNull
  @Override
  protected String prepareConfigText(@NotNull String text,
                                     @NotNull File serviceConfigFile,
                                     @NotNull LauncherContext context) throws IOException {
    AppFilesEx appFiles = context.getAppFiles();
    AppConfig appConfig = context.getAppConfig();
    // Each placeholder token in the template is swapped for its runtime value; because the tokens
    // are distinct, the order of the replace calls does not matter.
    return text.replace("#%$!-MAC-DAEMON-LABEL-!$%#", appConfig.getMacDaemonLabel())
               .replace("#%$!-MAC-DAEMON-USER-!$%#", appConfig.getMacDaemonUser())
               .replace("#%$!-LOGS-DIR-!$%#", getLogsDirPath(appFiles))
               .replace(
                   "#%$!-STOP-TIMEOUT-SECONDS-!$%#",
                   String.valueOf(appConfig.getStopTimeoutSeconds() + 10)
               )

               .replace("#%$!-WORK-DIR-!$%#", appFiles.getAppHome().getAbsolutePath());
  }

  @NotNull
  private static String getLogsDirPath(@NotNull AppFilesEx appFiles) {
    return appFiles.getLauncherLogsFolder().getAbsolutePath();
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
    // The root check comes before any service work, so a non-root run stops here with a log
    // message and never reaches the base class logic.
    if (!SystemInfo.isRootUser) {
      LOG.error("Use \"sudo\" to run this command");
      return LauncherExitCode.WRONG_USAGE;
    }

    return runUnderRoot(context);
  }

  @NotNull
  protected LauncherExitCode runUnderRoot(@NotNull LauncherContextEx context) throws InitException {
    return super.doRun(context);
  }

  @Override
  @Nullable
  public LauncherExitCode configureService(@NotNull LauncherContextEx context) throws InitException {
    // it is only possible to configure daemon as admin
    return SystemInfo.isRootUser ? super.configureService(context) : null;
  }

  @Nullable
  @Override
  protected List<String> buildProcessCmdLine(@NotNull final LauncherContext context) {
    // Builds the script call in a fixed argument order: the shell, the script path, the subclass
    // command word, the daemon label, the logs directory, then any custom arguments. The context
    // is final so the anonymous list's initializer can use it.
    return new ArrayList<String>() {
      {
        add("/bin/sh");
        add(context.getAppFiles().getMacDaemonScriptFile().getAbsolutePath());

        // command
        add(getMacDaemonScriptCommand());

        // daemon label
        add(context.getAppConfig().getMacDaemonLabel());

        // log dir
        add(getLogsDirPath(context.getAppFiles()));

        // The list under construction is passed in, so subclass arguments always come after the
        // fixed ones.
        addCustomMacDaemonScriptArguments(this, context);
      }
    };
  }

  /**
   * @return command passed to the mac daemon script, which wraps the actual launcher command
   */
  @NotNull
  protected abstract String getMacDaemonScriptCommand();

  /**
   * Does nothing by default; subclasses override it to append their own arguments to the script
   * call.
   */
  protected void addCustomMacDaemonScriptArguments(@NotNull List<String> args,
                                                   @NotNull LauncherContext context) {
  }

  @Override
  public void printStandaloneUsage(@NotNull Command.UsagePrinter usagePrinter,
                                   @NotNull LauncherContext context) {
    // Standalone usage always ends with the sudo note, since every subcommand needs root.
    printUsage(usagePrinter, context);

    printSudoInfo();
  }

  protected static void printSudoInfo() {
    ConsoleLogger.error("Use \"sudo\" to run this command");
    ConsoleLogger.error();
  }
}
