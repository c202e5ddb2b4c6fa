package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.configs.AppConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfDirProperty extends BaseAppConfigPathProperty {
  private static final String CONF_DIR_KEY = "conf-dir";

  @NotNull
  @Override
  public String getName() {
    return CONF_DIR_KEY;
  }

  @Override
  protected boolean isJavaOnlyProperty() {
    return false;
  }

  @Nullable
  @Override
  public String resolveValue(@NotNull final LauncherContext launcherContext) {
    // The value comes from AppFiles rather than the configuration. The raw and default lookup is
    // bypassed, so the two throwing getters below are never reached from here.
    return launcherContext.getAppFiles().getAppConfFolder().getAbsolutePath();
  }

  /**
   * Do not support writing raw value.
   */
  @NotNull
  @Override
  public String toRawValue(@NotNull final LauncherContext launcherContext,
                           @NotNull final String value) throws InitException {
    // A written value would never be read back, since resolveValue ignores the configuration. The
    // attempt fails instead.
    throw new InitException("\"" + getName() + "\" property is read-only");
  }

  /**
   * This method is not supposed to be called because
   * {@link ConfDirProperty} overrides {@link ConfDirProperty#resolveValue} to return
   * app-specific configuration folder.
   */
  @NotNull
  @Override
  protected String getRawValue(@NotNull final AppConfig appConfig) {
    throw new UnsupportedOperationException();
  }

  /**
   * This method is not supposed to be called because
   * {@link ConfDirProperty} overrides {@link ConfDirProperty#resolveValue} to return
   * app-specific configuration folder.
   */
  @NotNull
  @Override
  protected String getDefaultRawValue(@NotNull final AppConfig appConfig) {
    throw new UnsupportedOperationException();
  }

}
