/*
 * Exposes mac-daemon-label as a general, non-path property; its raw value is
 * AppConfig.getMacDaemonLabel, declared non-null, so no default is supplied.
 */
package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.configs.AppConfig;

import org.jetbrains.annotations.NotNull;

public class MacDaemonLabelProperty extends BaseAppConfigGeneralProperty {
  private static final String MAC_DAEMON_LABEL_KEY = "mac-daemon-label";

  @NotNull
  @Override
  public String getName() {
    return MAC_DAEMON_LABEL_KEY;
  }

  @NotNull
  @Override
  protected String getRawValue(@NotNull final AppConfig appConfig) {
    return appConfig.getMacDaemonLabel();
  }
}
