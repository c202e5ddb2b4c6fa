/*
 * Helpers for Java installations: reading the running JVM's home and version from system
 * properties, building the path of the java executable under a home, probing any Java by running
 * it, and locating jmap and jstack with their command lines. detectVersion runs the executable
 * with -XshowSettings:properties -version and reads its stderr lines. It looks up java.version and
 * java.runtime.version there as "key = value" settings. isJavaExecutable and detectJavaVersion
 * both go through it, so a file counts as a Java only if that run succeeds and reports a version.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaUtil {
  @NotNull
  public static String getCurrentJavaHomePath() {
    return System.getProperty("java.home");
  }

  @NotNull
  public static String getCurrentJavaVersion() {
    return System.getProperty("java.version");
  }

  @Nullable
  public static String getCurrentJavaRuntimeVersion() {
    return System.getProperty("java.runtime.version");
  }

  /**
   * True on Java 8 and newer: "1.8" and "17" both count, "1.7" does not.
   */
  public static boolean isCurrentJavaAtLeast18() {
    String version = System.getProperty("java.specification.version");
    // The specification version is "1.x" up to Java 8 and a plain number after it: "1.7" gives 7,
    // which is below 8, so false; "1.8" gives true; "17" is true through the first clause.
    return !version.startsWith("1.") || Integer.parseInt(version.substring(2)) >= 8;
  }

  @NotNull
  public static String getCurrentJavaExecutablePath() {
    return getCurrentJavaExecutablePath(false);
  }

  @NotNull
  public static String getCurrentJavaExecutablePath(boolean useJavaw) {
    return getJavaExecutable(getCurrentJavaHomePath(), useJavaw).getAbsolutePath();
  }

  @NotNull
  public static File getJavaExecutable(@NotNull String javaHome, boolean useJavaw) {
    return getJavaExecutable(new File(javaHome), useJavaw);
  }

  /**
   * javaw, the variant without a console window, exists on Windows only; elsewhere it is java.
   */
  @NotNull
  public static File getJavaExecutable(@NotNull File javaHome, boolean useJavaw) {
    String name = SystemInfo.isWindows ? (useJavaw ? "javaw.exe" : "java.exe") : "java";
    return new File(new File(javaHome, "bin"), name);
  }

  public static boolean isJavaExecutable(@NotNull File file) {
    return file.isFile() && file.canExecute() && detectVersion(file) != null;
  }

  /**
   * Runs the Java of the given home to learn its version; null when that fails.
   */
  @Nullable
  public static JavaVersion detectJavaVersion(@NotNull File javaHome) {
    return detectVersion(getJavaExecutable(javaHome, false));
  }

  @Nullable
  private static JavaVersion detectVersion(@NotNull File javaExecutable) {
    try {
      // The first argument, 30, is passed to runCommand as its limit. The settings are printed to
      // stderr, so only that stream is read.
      List<String> lines = ProcessUtil.runCommand(30, javaExecutable.getAbsolutePath(), "-XshowSettings:properties", "-version").getStderr();
      String version = findSetting(lines, "java.version");
      // Only a missing java.version means failure; the runtime version may be absent and then
      // stays null.
      return version == null ? null : new JavaVersion(version, findSetting(lines, "java.runtime.version"));
    }
    catch (IOException e) {
      // An I/O failure or a timeout yields null, the same result as output without a java.version
      // line.
      return null;
    }
    catch (TimeoutException e) {
      return null;
    }
  }

  @Nullable
  private static String findSetting(@NotNull List<String> lines, @NotNull String name) {
    for (String line : lines) {
      // A split limit of 2 keeps any further "=" in the value; "    java.version = 17.0.2" gives
      // the key java.version and the value 17.0.2. Lines without "=" are skipped.
      String[] parts = line.split("=", 2);
      if (parts.length == 2 && parts[0].trim().equals(name)) return parts[1].trim();
    }
    return null;
  }

  @Nullable
  public static File findJMapTool() {
    return findJdkTool("jmap");
  }

  @Nullable
  public static File findJStackTool() {
    return findJdkTool("jstack");
  }

  /**
   * Looks in the bin folder of the current Java, then in that of the JDK around a JRE.
   */
  @Nullable
  private static File findJdkTool(@NotNull String name) {
    File javaHome = new File(getCurrentJavaHomePath());
    String fileName = SystemInfo.isWindows ? name + ".exe" : name;
    // The parent covers a JRE inside a JDK: for a home at jdk/jre it looks in jdk/jre/bin and then
    // in jdk/bin. getParentFile is null for a root, and that entry is skipped.
    for (File home : new File[]{javaHome, javaHome.getParentFile()}) {
      File tool = home == null ? null : new File(new File(home, "bin"), fileName);
      if (tool != null && tool.isFile()) return tool;
    }
    return null;
  }

  @NotNull
  public static String[] getJMapToolCommandLine(@NotNull File jmapTool, @NotNull File dumpFile, int pid) {
    // -dump:format=b makes jmap write a binary heap dump of the process with that id to the given
    // file.
    return new String[]{jmapTool.getAbsolutePath(), "-dump:format=b,file=" + dumpFile.getAbsolutePath(), String.valueOf(pid)};
  }

  @NotNull
  public static String[] getJStackToolCommandLine(@NotNull File jstackTool, int pid) {
    // -l makes jstack add lock information to the thread dump of the given process id.
    return new String[]{jstackTool.getAbsolutePath(), "-l", String.valueOf(pid)};
  }

  public static class JavaVersion {
    @NotNull private final String myVersion;
    @Nullable private final String myRuntimeVersion;

    public JavaVersion(@NotNull String version, @Nullable String runtimeVersion) {
      myVersion = version;
      myRuntimeVersion = runtimeVersion;
    }

    @NotNull
    public String getVersion() {
      return myVersion;
    }

    @Nullable
    public String getRuntimeVersion() {
      return myRuntimeVersion;
    }
  }
}
