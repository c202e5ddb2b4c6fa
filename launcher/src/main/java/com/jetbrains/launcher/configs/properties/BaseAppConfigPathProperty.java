package com.jetbrains.launcher.configs.properties;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * {@code BaseAppConfigPathProperty} provides base implementation of {@link AppConfigProperty}
 * interface for configuration properties that are paths to files.
 * <p/>
 * Instances of {@code BaseAppConfigPathProperty} resolve the property value to the absolute file
 * path on the current OS.
 * <p/>
 * {@code BaseAppConfigPathProperty} itself does not know how to return the default property value.
 * Please override either
 * {@link #getDefaultRawValue(com.jetbrains.launcher.configs.AppConfig)} or
 * {@link #resolveValue(LauncherContext)}.
 * <p/>
 * Instances of {@code BaseAppConfigPathProperty} return configuration property value relative to
 * the value returned by {@link #getPropertyBaseDir(AppFiles)}.
 */
abstract class BaseAppConfigPathProperty extends BaseAppConfigProperty {

  /**
   * Returns the base directory for this property.
   * <p/>
   * It is assumed that the property value is the path to a file or a directory, and the application
   * may be moved to another directory.
   * <p/>
   * While the property value may be an absolute path, after the application is moved, the absolute
   * path does not make sense for the application. In case the absolute path is inside the
   * current application home directory, the inner part of this path has an equivalent path in the
   * new location that will be used.
   *
   * @param appFiles an instance of {@link AppFiles} used by the installation.
   * @return the application's home directory.
   */
  @NotNull
  protected File getPropertyBaseDir(@NotNull final AppFiles appFiles) {
    // Subclasses may override this to anchor paths elsewhere. Reading and writing both call it, so
    // a stored value is always read back against the same directory.
    return appFiles.getAppHome();
  }

  /**
   * {@inheritDoc}
   * <p/>
   * {@link BaseAppConfigPathProperty} returns the configuration property value from the
   * configuration file as the physical absolute path to a file, by resolving it toward
   * {@link #getPropertyBaseDir(com.jetbrains.launcher.AppFiles) the base directory for this
   * property}.
   */
  @NotNull
  @Override
  protected String doResolveValue(@NotNull final LauncherContext launcherContext,
                                  @NotNull final String rawValue) {
    final AppFiles appFiles = launcherContext.getAppFiles();
    final File baseDir = getPropertyBaseDir(appFiles);
    // A relative raw value is taken against the base directory, so the same configuration keeps
    // working after the application moves. The result is always an absolute path.
    return appFiles.resolvePath(baseDir, rawValue).getAbsolutePath();
  }

  /**
   * {@inheritDoc}
   * <p/>
   * {@link BaseAppConfigPathProperty} returns the property value as a path that is relative to
   * {@link #getPropertyBaseDir(com.jetbrains.launcher.AppFiles) the base directory for this
   * property}.
   */
  @NotNull
  @Override
  public String toRawValue(@NotNull final LauncherContext launcherContext,
                           @NotNull final String value) throws InitException {
    final AppFiles appFiles = launcherContext.getAppFiles();
    final File baseDir = getPropertyBaseDir(appFiles);
    final File configuredPath = appFiles.resolvePath(baseDir, value);
    // This is the inverse of doResolveValue. The input is first resolved against the same base
    // directory, so relative and absolute inputs name the same file. It is then stored in the form
    // getMovingSafePath gives.
    return appFiles.getBaseFiles().getMovingSafePath(baseDir, configuredPath);
  }
}
