package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.util.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * {@code BaseAppConfigTimeoutProperty} stands as the base class for all {@link AppConfigProperty}
 * instances that specify timeout values.
 */
abstract class BaseAppConfigTimeoutProperty extends BaseAppConfigGeneralProperty {


  protected abstract int getTimeoutSeconds(@NotNull AppConfig appConfig);

  @NotNull
  @Override
  protected String getRawValue(@NotNull final AppConfig appConfig) {
    // A timeout always has a value, so the raw value is never null and the throwing parent default
    // is never asked. For example, 30 is stored as "30".
    return String.valueOf(getTimeoutSeconds(appConfig));
  }

  /**
   * Checks if the specified {@code value} is a number, then passes validation to
   * {@link BaseAppConfigGeneralProperty#toRawValue}. If the specified {@code value} is not a
   * number, this operation throws {@link InitException}.
   */
  @NotNull
  @Override
  public String toRawValue(@NotNull final LauncherContext launcherContext,
                           @NotNull final String value) throws InitException {
    // Rejects non-numeric input before anything is stored. What counts as a number is exactly what
    // StringUtil.isIntegerNumber accepts.
    if (!StringUtil.isIntegerNumber(value)) {
      throw new InitException("Value is not a number: " + value);
    }
    return super.toRawValue(launcherContext, value);
  }
}
