/*
 * Supplies the "base-dir" property, a directory path taken from the application configuration and
 * turned into an absolute path against the application home directory by the inherited path
 * resolution. Writing a new value goes through toRawValue, which checks the directory against the
 * home directory before storing it.
 */
package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.util.FileUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseDirProperty extends BaseAppConfigPathProperty {
  private static final String BASE_DIR_CONFIG_KEY = "base-dir";

  @NotNull
  @Override
  public String getName() {
    return BASE_DIR_CONFIG_KEY;
  }

  @Override
  protected boolean isJavaOnlyProperty() {
    return false;
  }

  @Nullable
  @Override
  protected String getRawValue(@NotNull final AppConfig appConfig) {
    return appConfig.getBaseDirPath();
  }

  @NotNull
  @Override
  protected String getDefaultRawValue(@NotNull final AppConfig appConfig) {
    // Used only when the configuration holds no base-dir value; this "." is then resolved against
    // the home directory like any stored value.
    return ".";
  }

  /**
   * {@inheritDoc} {@link BaseDirProperty} checks that the specified {@code value} is a directory
   * containing the application home directory, and returns it relative to the home directory.
   */
  @NotNull
  @Override
  public String toRawValue(@NotNull final LauncherContext launcherContext,
                           @NotNull final String value) throws InitException {
    final AppFiles appFiles = launcherContext.getAppFiles();
    final File appHomeDirectory = appFiles.getAppHome();
    final File baseDirectory = appFiles.resolvePath(value);
    // A directory that does not contain the home directory is rejected, so a stored value can only
    // name the home or a directory above it.
    if (!FileUtil.isFileInside(baseDirectory, appHomeDirectory)) {
      throw new InitException("Base directory does not contain " +
              launcherContext.getAppConfig().getAppName().getName() +
        " home directory: " + baseDirectory.getAbsolutePath());
    }
    // The stored value is the base directory's path relative to the home directory, not the
    // absolute path that was given.
    return FileUtil.getRelativePath(appHomeDirectory, baseDirectory);
  }
}
