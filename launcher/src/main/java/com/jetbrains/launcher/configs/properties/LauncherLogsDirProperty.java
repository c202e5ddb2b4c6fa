/*
 * Describes the launcher.logs-dir property, whose raw value comes from
 * AppConfig.getLauncherLogsDirPath and is taken relative to the application logs folder, the same
 * base that AppFilesImpl.getLauncherLogsFolder resolves it against.
 */
package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.configs.AppConfig;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LauncherLogsDirProperty extends BaseAppConfigPathProperty {
  private static final String LAUNCHER_LOGS_DIR_KEY = "launcher.logs-dir";

  @NotNull
  @Override
  public String getName() {
    return LAUNCHER_LOGS_DIR_KEY;
  }

  /**
   * The launcher logs folder is given relative to the application logs folder.
   */
  @NotNull
  @Override
  protected File getPropertyBaseDir(@NotNull final AppFiles appFiles) {
    return appFiles.getAppLogsFolder();
  }

  @Override
  protected boolean isJavaOnlyProperty() {
    return false;
  }

  @Nullable
  @Override
  protected String getRawValue(@NotNull final AppConfig appConfig) {
    return appConfig.getLauncherLogsDirPath();
  }

  @NotNull
  @Override
  protected String getDefaultRawValue(@NotNull final AppConfig appConfig) {
    // "." resolves to the application logs folder itself, so by default the launcher logs sit
    // beside the application logs.
    return ".";
  }
}
