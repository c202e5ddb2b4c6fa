/*
 * Exposes stop-timeout-seconds as a timeout property; this class supplies only its key and the int
 * from AppConfig.getStopTimeoutSeconds, leaving the rest to BaseAppConfigTimeoutProperty.
 */
package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.configs.AppConfig;

import org.jetbrains.annotations.NotNull;

public class StopTimeoutProperty extends BaseAppConfigTimeoutProperty {
  private static final String STOP_TIMEOUT_KEY = "stop-timeout-seconds";

  @NotNull
  @Override
  public String getName() {
    return STOP_TIMEOUT_KEY;
  }

  @Override
  protected int getTimeoutSeconds(@NotNull final AppConfig appConfig) {
    return appConfig.getStopTimeoutSeconds();
  }
}
