package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.configs.AppConfig;

import org.jetbrains.annotations.NotNull;

/**
 * {@code DisplayNameProperty} provides a configuration property that stores
 * the application display name.
 */
public class DisplayNameProperty extends BaseAppConfigGeneralProperty {
  private static final String DISPLAY_NAME_KEY = "display-name";

  @NotNull
  @Override
  public String getName() {
    return DISPLAY_NAME_KEY;
  }

  @NotNull
  @Override
  protected String getRawValue(@NotNull final AppConfig appConfig) {
    // Takes the display name from AppName.getName, the same name BaseDirProperty uses in its error
    // message.
    return appConfig.getAppName().getName();
  }
}
