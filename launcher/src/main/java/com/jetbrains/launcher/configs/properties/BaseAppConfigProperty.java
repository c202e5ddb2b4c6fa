package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.configs.AppConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code BaseAppConfigProperty} provides a base implementation of {@link AppConfigProperty}
 * interface.
 * <p/>
 * Subclasses of {@code BaseAppConfigProperty} should override {@link #getRawValue(AppConfig)} to
 * return configuration property value from {@link AppConfig}. In case of the property should not
 * be resolved by default, override it to return {@code null}. Subclasses should override
 * {@link #getDefaultRawValue(AppConfig)} to provide the default value.
 * <p/>
 * Subclasses of {@code BaseAppConfigProperty} should override {@link #doResolveValue} method to
 * resolve a read value. For properties that are paths to files, consider extending
 * {@link com.jetbrains.launcher.configs.properties.BaseAppConfigPathProperty} that resolves values
 * to the absolute paths in the system.
 * <p/>
 * {@code BaseAppConfigProperty} implements the {@link #resolveValue} method to call
 * {@link #getRawValue(AppConfig)} to get property raw value from {@link AppConfig},
 * and then call {@link #doResolveValue} to resolve the value.
 */
abstract class BaseAppConfigProperty implements AppConfigProperty {

  /**
   * Answers whether the property is applicable only to Java applications.
   *
   * @return {@code true} for "java-only" properties, {@code false} otherwise.
   */
  protected abstract boolean isJavaOnlyProperty();

  /**
   * {@inheritDoc}
   * <p/>
   * {@link BaseAppConfigProperty} checks if the current property is {@link #isJavaOnlyProperty()
   * "java-only"}, and if the property is "java-only" while the application is not a Java
   * application, the {@link BaseAppConfigProperty} will throw {@link InitException} exception
   * because this configuration property shouldn't be used in this case.
   */
  @Override
  public void checkIsApplicable(@NotNull final Arguments args) throws InitException {
    // Only the combination of a non-Java application and a java-only property is rejected. Java
    // applications accept every property.
    if (!args.isJavaApplication() && isJavaOnlyProperty()) {
      throw new InitException("JetLauncher property is not supported: " + getName());
    }
  }

  /**
   * Gets the raw string value of the configuration property from {@link AppConfig}. The
   * implementation of this method should return the raw property value as it stored in the
   * configuration file.
   *
   * @param appConfig the application configuration.
   * @return the configuration property value, or {@code null} in case this property should not be resolved in this case.
   */
  @Nullable
  protected abstract String getRawValue(@NotNull final AppConfig appConfig);

  /**
   * Returns default raw value of the configuration property. This method is called in case the
   * configuration property is not defined in the configuration file.
   *
   * @param appConfig the application configuration.
   * @return the default value, or {@code null} in case a default value does not exist.
   */
  @Nullable
  protected abstract String getDefaultRawValue(@NotNull final AppConfig appConfig);

  /**
   * Resolve the configuration property raw value. If the property is a path, the method may resolve
   * the path to the absolute physical path. The API provides {@code launcherContext} to give
   * subclasses easy access to necessary objects.
   *
   * @param launcherContext the JetLauncher environment context.
   * @param rawValue        the raw value of the configuration property.
   * @return the resolved value of the property.
   */
  @NotNull
  protected abstract String doResolveValue(@NotNull final LauncherContext launcherContext,
                                           @NotNull final String rawValue);

  /**
   * {@inheritDoc}
   * <p/>
   * {@link BaseAppConfigProperty} implementation of {@link #resolveValue} method gets the property
   * raw value from {@link AppConfig}, and {@link BaseAppConfigProperty#doResolveValue resolves}
   * the value by calling {@link BaseAppConfigProperty#doResolveValue} method.
   * <p/>
   * In case the property raw value doesn't exist, {@link BaseAppConfigProperty} uses
   * {@link BaseAppConfigProperty#getDefaultRawValue}, and returns {@code null} if there is no
   * default value either.
   */
  @Nullable
  @Override
  public String resolveValue(@NotNull final LauncherContext launcherContext) {
    final AppConfig appConfig = launcherContext.getAppConfig();
    // The configured value wins. The default is consulted only when the configuration holds none.
    String rawValue = getRawValue(appConfig);
    if (rawValue == null) {
      rawValue = getDefaultRawValue(appConfig);
      // With neither a stored nor a default value the property stays unresolved, so doResolveValue
      // is never given null.
      if (rawValue == null) {
        return null;
      }
    }
    // Defaults go through the same resolution as stored values, so a relative default path also
    // ends up absolute.
    return doResolveValue(launcherContext, rawValue);
  }

  /**
   * {@inheritDoc}
   * <p/>
   * By default, {@link BaseAppConfigProperty} returns the property value as-is.
   */
  @NotNull
  @Override
  public String toRawValue(@NotNull final LauncherContext launcherContext,
                           @NotNull final String value) throws InitException {
    // Identity conversion for subclasses that need no validation or path rewriting. Overrides
    // should stay the inverse of doResolveValue, so a written value reads back the same.
    return value;
  }
}
