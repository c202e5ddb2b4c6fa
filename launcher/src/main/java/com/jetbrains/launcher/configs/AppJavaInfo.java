/*
 * Describes an application's Java runtime: whether it is custom, its home directory and its
 * version.
 */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.util.JavaUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface AppJavaInfo {
  boolean isCustom();

  @NotNull
  File getHome();

  @NotNull
  JavaUtil.JavaVersion getVersion();
}
