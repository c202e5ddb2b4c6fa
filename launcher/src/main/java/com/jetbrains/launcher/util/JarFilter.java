/*
 * Accepts only regular files whose names end in the jar suffix, so directories named like jars are
 * rejected.
 */
package com.jetbrains.launcher.util;

import java.io.File;
import java.io.FileFilter;

import org.jetbrains.annotations.NotNull;

public class JarFilter implements FileFilter {
  @NotNull
  public static final String JAR_SUFFIX = ".jar";

  @Override
  public boolean accept(@NotNull File file) {
    return file.isFile() && isJar(file.getName());
  }

  public static boolean isJar(@NotNull String fileName) {
    // The check is case-sensitive: "LIB.JAR" is not a jar here.
    return fileName.endsWith(JAR_SUFFIX);
  }
}
