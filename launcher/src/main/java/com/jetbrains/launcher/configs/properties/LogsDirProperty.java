/*
 * Describes the logs-dir property, read from AppConfig.getAppLogsDirPath; the folder it names is
 * also the base that launcher.logs-dir is resolved against.
 */
package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.configs.AppConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogsDirProperty extends BaseAppConfigPathProperty {
  private static final String LOGS_DIR_KEY = "logs-dir";

  @NotNull
  @Override
  public String getName() {
    return LOGS_DIR_KEY;
  }

  @Override
  protected boolean isJavaOnlyProperty() {
    // Not Java-only, the same as launcher.logs-dir, which is resolved inside this folder.
    return false;
  }

  @Nullable
  @Override
  protected String getRawValue(@NotNull final AppConfig appConfig) {
    return appConfig.getAppLogsDirPath();
  }

  @NotNull
  @Override
  protected String getDefaultRawValue(@NotNull final AppConfig appConfig) {
    return "logs";
  }
}
