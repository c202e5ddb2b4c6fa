/*
 * Describes the lib-dir property, read from AppConfig.getAppLibDirPath, the value that
 * LauncherContextFactory.createAppFiles passes to AppFilesImpl as its lib folder path.
 */
package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.configs.AppConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LibDirProperty extends BaseAppConfigPathProperty {
  private static final String LIB_DIR_KEY = "lib-dir";

  @NotNull
  @Override
  public String getName() {
    return LIB_DIR_KEY;
  }

  @Override
  protected boolean isJavaOnlyProperty() {
    // Java-only, unlike logs-dir and launcher.logs-dir, whose overrides return false.
    return true;
  }

  @Nullable
  @Override
  protected String getRawValue(@NotNull final AppConfig appConfig) {
    return appConfig.getAppLibDirPath();
  }

  @NotNull
  @Override
  protected String getDefaultRawValue(@NotNull final AppConfig appConfig) {
    return "lib";
  }
}
