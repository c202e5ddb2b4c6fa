/*
 * Runs a service-management sub-command by first configuring the service and then launching the
 * inherited external process. doRun can stop early if the subclass requires an installed service
 * that is missing. It then calls configureService, which uninstalls a service still registered
 * under an older name and regenerates the service config file from a dist template. Next it calls
 * the afterServiceConfigured hook, and only then doPureRun. A non-null exit code from any of these
 * steps ends the run. Subclasses supply the names, the existence check, the template
 * transformation and the illegal-state exit value.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppConfigFiles;
import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.Resource;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.StringUtil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseServiceSubCommand extends BaseProcessBasedCommand {
  @NotNull
  private final Logger LOG = Logger.getLogger(BaseServiceSubCommand.class);

  @Override
  @NotNull
  public String getFullName() {
    // Joins the parent command name and this command's name with a space; for example, a service
    // command name of "svc" and a name of "install" give "svc install".
    return getServiceCommandName() + ' ' + getName();
  }

  @NotNull
  protected abstract String getServiceCommandName();

  @Override
  @NotNull
  protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
    // The check passes true as the default answer. Every other serviceExists call passes false.
    if (requiresInstalledService() && !serviceExists(context, getCurrentServiceName(context), true)) {
      // Fails before any config file is touched or any process is started.
      LOG.error(context.getAppConfig().getAppName().getCapitalizedName() + ' ' + getServiceTypeName() + " is not installed");
      return LauncherExitCode.ILLEGAL_STATE;
    }

    // A null result from configureService or afterServiceConfigured means "continue"; any non-null
    // code is returned as the command's result.
    LauncherExitCode exitCode = configureService(context);
    if (exitCode != null) {
      return exitCode;
    }

    exitCode = afterServiceConfigured(context);
    if (exitCode != null) {
      return exitCode;
    }

    // Goes through the final doPureRun so the parent's process launch runs without repeating the
    // checks above.
    return doPureRun(context);
  }

  protected abstract boolean requiresInstalledService();

  @Nullable
  public LauncherExitCode configureService(@NotNull final LauncherContextEx context) throws InitException {
    // The old name must be read before prepareServiceConfigFile rewrites the config file; after
    // the rewrite the file would hold the current name, and the stale service would never be
    // found.
    final String oldServiceName = getOldServiceName(context);
    final String currentServiceName = getCurrentServiceName(context);
    if (oldServiceName != null && !oldServiceName.equals(currentServiceName) && serviceExists(context, oldServiceName, false)) {
      LOG.warn("Old " + getServiceTypeName() + " with the " + getServiceNameName() + " \"" + oldServiceName + "\" exists, uninstalling it...");
      // Calls doPureRun on the uninstall command so that its own installed-check and configuration
      // steps, and this method, are not re-entered; its exit code is ignored and configuration
      // continues.
      createServiceUninstallCommand().doPureRun(context);
    }
    try {
      prepareServiceConfigFile(context);
      return null;
    }
    catch (IOException e) {
      ExceptionUtil.logError(LOG, e);
      return LauncherExitCode.ERROR;
    }
  }

  @Nullable
  protected LauncherExitCode afterServiceConfigured(@NotNull final LauncherContextEx context) throws InitException {
    // The default hook adds nothing, so doRun goes straight on to the process launch.
    return null;
  }

  @Nullable
  protected LauncherExitCode afterServiceConfiguredForPrepareConfig(@NotNull final LauncherContextEx context) {
    // Prints only the absolute config path; returning OK instead of null makes doRun skip the
    // process launch.
    ConsoleLogger.system(getServiceConfigFile(context.getAppFiles()).getAbsolutePath());
    return LauncherExitCode.OK;
  }

  @Nullable
  protected LauncherExitCode afterServiceConfiguredForInstall(@NotNull final LauncherContextEx context) throws InitException {
    final String serviceName = getCurrentServiceName(context);
    // Without the force option an existing service blocks the install with ILLEGAL_STATE. With it,
    // the service is uninstalled first, and null lets the install process run.
    if (serviceExists(context, serviceName, false)) {
      if (!context.getArguments().containsForceOption()) {
        final String serviceTypeName = getServiceTypeName();
        LOG.warn(StringUtil.capitalize(serviceTypeName) + " already exists, use \"" + "--force" + "\" option to reinstall the " + serviceTypeName);
        return LauncherExitCode.ILLEGAL_STATE;
      }

      createServiceUninstallCommand().doPureRun(context);
    }
    return null;
  }

  @NotNull
  protected abstract String getServiceNameName();

  @NotNull
  protected abstract String getServiceTypeName();

  @NotNull
  protected abstract BaseServiceSubCommand createServiceUninstallCommand();

  @NotNull
  protected final LauncherExitCode doPureRun(@NotNull final LauncherContextEx context) throws InitException {
    return super.doRun(context);
  }

  @NotNull
  @Override
  protected ExitCodeConverter createExitCodeConverter() {
    return new ExitCodeConverter() {
      @Override
      @NotNull
      public LauncherExitCode toLauncherExitCode(final int exitCode) {
        // Only the subclass's illegal-state value is mapped specially; every other process exit
        // code goes through the DEFAULT converter.
        return exitCode == getIllegalStateExitCodeValue() ? LauncherExitCode.ILLEGAL_STATE : DEFAULT.toLauncherExitCode(exitCode);
      }
    };
  }

  protected abstract int getIllegalStateExitCodeValue();

  @Nullable
  private String getOldServiceName(@NotNull final LauncherContext context) {
    final File configFile = getServiceConfigFile(context.getAppFiles());
    if (!configFile.isFile()) {
      return null;
    }

    try {
      return doGetOldServiceName(FileUtil.loadText(configFile));
    }
    catch (IOException e) {
      ExceptionUtil.logWarning(LOG, "Failed to read old " + getServiceTypeName() + ' ' + getServiceNameName() + " from config file", e);
      return null;
    }
  }

  @Nullable
  protected abstract String doGetOldServiceName(@NotNull String configText);

  @NotNull
  protected abstract String getCurrentServiceName(@NotNull LauncherContext context);

  protected abstract boolean serviceExists(@NotNull LauncherContext context, @NotNull String serviceName, boolean defaultValue);

  private void prepareServiceConfigFile(@NotNull final LauncherContext context) throws IOException {
    final AppFilesEx appFiles = context.getAppFiles();
    // The template is located through the launcher config files as a Resource and is read via its
    // URL below.
    final Resource serviceDistConfigFile = appFiles.resolveLauncherConfigFile(getServiceConfigDistFileName());

    doPrepareServiceConfigFile(serviceDistConfigFile, getServiceConfigFile(appFiles), context);
  }

  @NotNull
  protected abstract String getServiceConfigDistFileName();

  @NotNull
  public abstract File getServiceConfigFile(@NotNull AppConfigFiles appFiles);

  private void doPrepareServiceConfigFile(@NotNull final Resource serviceDistConfigFile, @NotNull final File serviceConfigFile, @NotNull final LauncherContext context) throws IOException {
    final String distConfigText = FileUtil.loadText(serviceDistConfigFile.getURL());
    final String resultConfigText = prepareConfigText(distConfigText, serviceConfigFile, context);
    // The file is rewritten only when it is missing or its content differs from the generated
    // text, so an unchanged config is left untouched; the short-circuit means the existing file is
    // read only if it exists.
    if (!serviceConfigFile.isFile() || !resultConfigText.equals(FileUtil.loadText(serviceConfigFile))) {
      FileUtil.saveText(serviceConfigFile, resultConfigText);
    }
  }

  @NotNull
  protected abstract String prepareConfigText(@NotNull String distConfigText, @NotNull File serviceConfigFile, @NotNull LauncherContext context) throws IOException;
}
