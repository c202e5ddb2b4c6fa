/*
 * Builds an AppJavaInfo for the running JVM from JavaUtil's home path, version and runtime
 * version, and formats such info as a one-line description.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.configs.AppJavaInfo;
import com.jetbrains.launcher.configs.AppJavaInfoImpl;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class JavaInfoUtil {
  @NotNull
  public static AppJavaInfo getCurrentJavaInfo() {
    return new AppJavaInfoImpl(false, new File(JavaUtil.getCurrentJavaHomePath()),
                               new JavaUtil.JavaVersion(JavaUtil.getCurrentJavaVersion(), JavaUtil.getCurrentJavaRuntimeVersion()));
  }

  @NotNull
  public static String printCurrentJavaInfo() {
    return printJavaInfo(getCurrentJavaInfo());
  }

  @NotNull
  public static String printJavaInfo(@NotNull AppJavaInfo appJavaInfo) {
    JavaUtil.JavaVersion version = appJavaInfo.getVersion();
    StringBuilder sb = new StringBuilder();
    sb.append(appJavaInfo.getHome().getAbsolutePath())
      .append(" (version \"").append(version.getVersion());
    // The build part appears only when a runtime version is known, e.g. /opt/jdk (version
    // "1.8.0_292", build "1.8.0_292-b10") versus /opt/jdk (version "1.8.0_292").
    String build = version.getRuntimeVersion();
    if (build != null) sb.append("\", build \"").append(build);
    sb.append("\")");
    return sb.toString();
  }
}
