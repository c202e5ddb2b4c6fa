/*
 * Finds the application home directory once, when the class is initialized, from the launcher's
 * boot classpath entry, and hands it out through get(). If the directory cannot be found, the
 * error is logged and rethrown, so the class fails to initialize and any call to get() fails with
 * it.
 */
package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.Static;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.util.ClasspathUtil;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class AppHome {
  @Static
  @NotNull
  private static final File ourAppHome;

  static {
    try {
      ourAppHome = findAppHome();
    } catch (final IOException e) {
      ConsoleLogger.error("Unable to find application root directory: " + e.getMessage());
      ConsoleLogger.error(e);
      throw new RuntimeException(e);
    }
  }

  @NotNull
  public static File get() {
    return ourAppHome;
  }

  @NotNull
  private static File findAppHome() throws IOException {
    final File launcherJar = ClasspathUtil.getBootClasspathEntry();
    // A jar entry is first turned into the directory that holds it, so both forms end at the lib
    // directory. For example, /app/launcher/lib/launcher.jar gives lib /app/launcher/lib and home
    // /app.
    File launcherLibDir = launcherJar.isFile() ? getParent(launcherJar) : launcherJar;

    // the application home lies two levels above the launcher's lib directory
    return getParent(getParent(launcherLibDir));
  }

  @NotNull
  private static File getParent(@NotNull final File file) throws IOException {
    final File parentFile = file.getParentFile();
    if (parentFile == null) {
      throw new IOException("Failed to get parent directory for file: " + file.getAbsolutePath());
    }
    return parentFile;
  }
}
