/*
 * Describes the yourkit-home path property, read from AppConfig.getYourKitHomePath and, like
 * lib-dir, marked Java-only.
 */
package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.configs.AppConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YourKitHomeProperty extends BaseAppConfigPathProperty {
  private static final String YOURKIT_HOME_KEY = "yourkit-home";

  @NotNull
  @Override
  public String getName() {
    return YOURKIT_HOME_KEY;
  }

  @Override
  protected boolean isJavaOnlyProperty() {
    return true;
  }

  @Nullable
  @Override
  protected String getRawValue(@NotNull final AppConfig appConfig) {
    return appConfig.getYourKitHomePath();
  }

  @Nullable
  @Override
  protected String getDefaultRawValue(@NotNull final AppConfig appConfig) {
    // Null: the only path default here that names no folder, unlike "lib", "logs" and ".".
    return null;
  }
}
