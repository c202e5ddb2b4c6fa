/*
 * Starts a companion class in a fresh class loader. From a class Foo it loads Foo2 from the jars
 * in the launcher's lib directory and the given subdirectories, then calls its static
 * main2(String[]). Failures are printed to stderr, and the call ends without throwing.
 */
package com.jetbrains.launcher.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BootstrapUtil {

  public static void callMain2(@NotNull List<String> additionalRelativePaths,
                               @NotNull Class clazz,
                               @NotNull String[] args,
                               @NotNull String... apiJarSuffixes) {
    doCallMain2(additionalRelativePaths, getClass2Name(clazz), args, apiJarSuffixes);
  }

  @NotNull
  public static String getClass2Name(@NotNull Class clazz) {
    // For com.example.Main this gives com.example.Main2.
    return clazz.getName() + '2';
  }

  private static void doCallMain2(@NotNull List<String> additionalRelativePaths,
                                  @NotNull String class2Name,
                                  @NotNull String[] args,
                                  @NotNull String... apiJarSuffixes) {
    File libDir = getLauncherLibDir();
    if (libDir == null) {
      return;
    }
    List<File> libDirs = new ArrayList<>();
    libDirs.add(libDir);
    for (String relativePath : additionalRelativePaths) {
      libDirs.add(new File(libDir, relativePath));
    }

    // The parent skips this class's own loader, so classes on the launcher's current classpath are
    // not reached through it.
    URLClassLoader cl = ClassLoaderUtil.getClassLoaderByLibDirs(libDirs, BootstrapUtil.class.getClassLoader().getParent(), apiJarSuffixes);
    if (cl == null) {
      return;
    }
    // This is set before loading so that main2 sees the new jars through the context loader; it is
    // not restored afterwards.
    Thread.currentThread().setContextClassLoader(cl);
    try {
      Class<?> aClass = cl.loadClass(class2Name);
      Method method = aClass.getMethod("main2", String[].class);
      // If the class came from a parent loader rather than the lib jars, main2 is not called.
      if (aClass.getClassLoader() != cl) {
        System.err.println("Failed to load class " + class2Name + " using new class loader");
        return;
      }
      // Wrapping args in Object[] passes the array as main2's single parameter instead of
      // spreading it as varargs.
      method.invoke(null, new Object[]{args});
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Nullable
  private static File getLauncherLibDir() {
    try {
      File bootClasspathEntry = ClasspathUtil.getBootClasspathEntry();
      // A jar on the boot classpath yields its directory, while a non-file entry such as a classes
      // directory is used as is.
      if (!bootClasspathEntry.isFile()) {
        return bootClasspathEntry;
      }
      return bootClasspathEntry.getParentFile();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }
}
