/*
 * Exposes win-service-name as a general property, read from AppConfig.getWinServiceName; like the
 * Mac daemon label and user, it is non-null and overrides no default.
 */
package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.configs.AppConfig;

import org.jetbrains.annotations.NotNull;

public class WinServiceNameProperty extends BaseAppConfigGeneralProperty {
  private static final String WIN_SERVICE_NAME_KEY = "win-service-name";

  @NotNull
  @Override
  public String getName() {
    return WIN_SERVICE_NAME_KEY;
  }

  @NotNull
  @Override
  protected String getRawValue(@NotNull final AppConfig appConfig) {
    return appConfig.getWinServiceName();
  }
}
