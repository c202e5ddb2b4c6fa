/*
 * Exposes mac-daemon-user as a general property; its raw value is AppConfig.getMacDaemonUser,
 * declared non-null, so no default is supplied.
 */
package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.configs.AppConfig;

import org.jetbrains.annotations.NotNull;

public class MacDaemonUserProperty extends BaseAppConfigGeneralProperty {
  private static final String MAC_DAEMON_USER_KEY = "mac-daemon-user";

  @NotNull
  @Override
  public String getName() {
    return MAC_DAEMON_USER_KEY;
  }

  @NotNull
  @Override
  protected String getRawValue(@NotNull final AppConfig appConfig) {
    return appConfig.getMacDaemonUser();
  }
}
