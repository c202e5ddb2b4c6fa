package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.configs.AppConfig;

import org.jetbrains.annotations.NotNull;

/**
 * {@code BaseAppConfigGeneralProperty} provides base implementation of {@link AppConfigProperty}
 * interface for configuration properties that are not "Java"-specific.
 */
abstract class BaseAppConfigGeneralProperty extends BaseAppConfigProperty {

  /**
   * {@inheritDoc}
   * <p/>
   * {@code BaseAppConfigGeneralProperty} returns {@code false}.
   */
  @Override
  protected boolean isJavaOnlyProperty() {
    return false;
  }

  /**
   * Subclasses must always return a raw value, so the default raw value is never used.
   */
  @NotNull
  @Override
  protected abstract String getRawValue(@NotNull final AppConfig appConfig);

  /**
   * {@inheritDoc}
   * <p/>
   * {@code BaseAppConfigGeneralProperty} throws {@link UnsupportedOperationException}. Subclasses
   * should not depend on this method.
   */
  @NotNull
  @Override
  protected String getDefaultRawValue(@NotNull final AppConfig appConfig) {
    // Reached only if a subclass's getRawValue returns null despite its non-null contract, because
    // resolveValue asks for a default only when the raw value is null.
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   * <p/>
   * {@code BaseAppConfigGeneralProperty} returns {@code rawValue} as-is.
   */
  @NotNull
  @Override
  protected String doResolveValue(@NotNull final LauncherContext launcherContext,
                                  @NotNull final String rawValue) {
    // General properties need no context, so the stored string is already the final value.
    return rawValue;
  }
}
