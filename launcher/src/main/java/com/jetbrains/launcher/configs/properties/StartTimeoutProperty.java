/*
 * Exposes start-timeout-seconds as a timeout property; this class supplies only its key and the
 * int from AppConfig.getStartTimeoutSeconds, leaving the rest to BaseAppConfigTimeoutProperty.
 */
package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.configs.AppConfig;

import org.jetbrains.annotations.NotNull;

public class StartTimeoutProperty extends BaseAppConfigTimeoutProperty {
  private static final String START_TIMEOUT_KEY = "start-timeout-seconds";

  @NotNull
  @Override
  public String getName() {
    return START_TIMEOUT_KEY;
  }

  @Override
  protected int getTimeoutSeconds(@NotNull final AppConfig appConfig) {
    return appConfig.getStartTimeoutSeconds();
  }
}
