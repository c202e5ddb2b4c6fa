/*
 * Exposes the configured application description as the "description" property and passes it
 * through unchanged when resolved; no default value is ever consulted.
 */
package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.configs.AppConfig;

import org.jetbrains.annotations.NotNull;

public class DescriptionProperty extends BaseAppConfigGeneralProperty {

  private static final String DESCRIPTION_KEY = "description";

  @NotNull
  @Override
  public String getName() {
    return DESCRIPTION_KEY;
  }

  @NotNull
  @Override
  protected String getRawValue(@NotNull final AppConfig appConfig) {
    return appConfig.getAppDescription();
  }
}
