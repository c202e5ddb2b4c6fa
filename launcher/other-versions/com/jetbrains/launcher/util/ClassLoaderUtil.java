/*
 * Builds a URLClassLoader over the jars found in one or more library directories. Jars whose names
 * end in one of the given API suffixes plus ".jar" go into a separate loader between the caller's
 * parent and the loader for the other jars. With parent-first delegation, classes in the API jars
 * then win over same-named classes elsewhere.
 */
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

  @Nullable
  public static URLClassLoader getClassLoaderByLibDir(@NotNull File libDir, @Nullable ClassLoader parent, @NotNull String... apiJarSuffixes) {
    return getClassLoaderByLibDirs(Collections.singletonList(libDir), parent, apiJarSuffixes);
  }

  @Nullable
  public static URLClassLoader getClassLoaderByLibDirs(@NotNull List<File> libDirs, @Nullable ClassLoader parent, @NotNull String... apiJarSuffixes) {
    List<URL> apiUrls = new ArrayList<>();
    List<URL> urls = new ArrayList<>();
    for (File libDir : libDirs) {
      // listFiles returns null when the path is not a directory or cannot be read, and such
      // directories are skipped.
      File[] files = libDir.listFiles(new JarFilter());
      if (files == null) {
        continue;
      }
      for (File file : files) {
        List<URL> listToAddTo = isApiJar(file.getName(), apiJarSuffixes) ? apiUrls : urls;
        try {
          listToAddTo.add(file.toURI().toURL());
        }
        catch (MalformedURLException ignore) {
        }
      }
    }
    // The result is null, not an empty loader, when no jar was found in any directory.
    if (apiUrls.isEmpty() && urls.isEmpty()) {
      return null;
    }

    return apiUrls.isEmpty()
           ? new URLClassLoader(toArray(urls), parent)
           : new URLClassLoader(toArray(urls), new URLClassLoader(toArray(apiUrls), parent));
  }

  private static boolean isApiJar(@NotNull String fileName, @NotNull String[] apiJarSuffixes) {
    for (String apiJarSuffix : apiJarSuffixes) {
      // With suffix "-api", "core-api.jar" matches but "core-api-impl.jar" does not.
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
