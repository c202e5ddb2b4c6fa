package com.jetbrains.launcher.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClassLoaderUtil {

  /**
   * <p>
   * Creates {@link URLClassLoader} with parent class loader {@code parent} that loads
   * classes from libraries located in the {@code libDir} directory.
   * Only root folder of {@code libDir} is scanned for libraries.
   * </p>
   * <p>
   * Libraries that have names ending with any of {@code apiJarSuffixes} are loaded by a separate
   * class loader that is parented by {@code parent} and that is the parent of the returned class loader.
   * Set {@code apiJarSuffixes} to empty if API libraries must be loaded by the same class loader
   * that loads the other libraries.
   * </p>
   *
   * @param libDir         folder with libraries
   * @param parent         parent class loader for created {@code URLClassLoader}, which may be {@code null}
   * @param apiJarSuffixes suffixes of file names (excluding ".jar" extension) used for detecting API libraries
   * @return new instance of {@code URLClassLoader}, or {@code null} if no libraries were found
   */
  @Nullable
  public static URLClassLoader getClassLoaderByLibDir(@NotNull File libDir, @Nullable ClassLoader parent, @NotNull String... apiJarSuffixes) {
    return getClassLoaderByLibDirs(Collections.singletonList(libDir), parent, apiJarSuffixes);
  }

  /**
   * <p>
   * Same as {@link #getClassLoaderByLibDir} except that the finder looks up libraries in several folders.
   * Only root folders listed in {@code libDirs} are scanned for libraries.
   * </p>
   */
  @Nullable
  public static URLClassLoader getClassLoaderByLibDirs(@NotNull List<File> libDirs, @Nullable ClassLoader parent, @NotNull String... apiJarSuffixes) {
    // API jars and other jars go into separate lists so they can be given separate loaders, with
    // the API loader as the parent.
    List<URL> apiUrls = new ArrayList<URL>();
    List<URL> urls = new ArrayList<URL>();
    for (File libDir : libDirs) {
      File[] files = libDir.listFiles(new JarFilter());
      // listFiles returns null for a missing or unreadable folder, and such folders are skipped
      // quietly.
      if (files == null) {
        continue;
      }

      for (File file : files) {
        // The suffix is matched just before ".jar", so the suffix "api" matches "foo-api.jar". An
        // empty suffix array sends every jar to the plain list.
        List<URL> listToAddTo = isApiJar(file.getName(), apiJarSuffixes) ? apiUrls : urls;
        try {
          listToAddTo.add(file.toURI().toURL());
        }
        catch (MalformedURLException ignore) {
        }
      }
    }

    if (apiUrls.isEmpty() && urls.isEmpty()) {
      return null;
    }

    // With no API jars, a single loader is made. Otherwise the API loader sits between parent and
    // the returned loader, so the API classes are shared with the parent side while the other jars
    // stay in the child.
    return apiUrls.isEmpty() ? new URLClassLoader(toArray(urls), parent)
                             : new URLClassLoader(toArray(urls), new URLClassLoader(toArray(apiUrls), parent));
  }

  private static boolean isApiJar(@NotNull String fileName, @NotNull String[] apiJarSuffixes) {
    for (String apiJarSuffix : apiJarSuffixes) {
      if (fileName.endsWith(apiJarSuffix + ".jar")) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private static URL[] toArray(@NotNull List<URL> urls) {
    return urls.toArray(new URL[urls.size()]);
  }
}
