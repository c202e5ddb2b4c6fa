/*
 * Holds a Java installation's home directory, its version and a custom flag, all fixed at
 * construction.
 */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.util.JavaUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class AppJavaInfoImpl implements AppJavaInfo {

  private final boolean myCustom;
  @NotNull
  private final File myHome;
  @NotNull
  private final JavaUtil.JavaVersion myJavaVersion;

  public AppJavaInfoImpl(boolean custom,
                         @NotNull File home,
                         @NotNull JavaUtil.JavaVersion version) {
    myCustom = custom;
    myHome = home;
    myJavaVersion = version;
  }

  /**
   * Returns the flag passed to the constructor unchanged; nothing in this class gives it further
   * meaning.
   */
  public boolean isCustom() {
    return myCustom;
  }

  @NotNull
  @Override
  public File getHome() {
    return myHome;
  }

  @NotNull
  @Override
  public JavaUtil.JavaVersion getVersion() {
    return myJavaVersion;
  }

}
