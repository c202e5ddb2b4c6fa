package com.jetbrains.launcher.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class AppRuntimeUtil {
  /**
   * Builds the JVM option that detectLibDirs reads back. For example "a" and "b/c" on Unix give
   * "-Dlauncher.app.extra.lib.dirs=a:b/c". The paths are not quoted or escaped, so a path
   * containing the separator would split into two on read.
   */
  @NotNull
  public static String extraLibDirsToJvmOption(@NotNull String... relativePaths) {
    if(relativePaths == null) {
      $$$reportNull$$$0(0);
    }

    String option = "-D" + "launcher.app.extra.lib.dirs" + "=" + StringUtil.join(Arrays.asList(relativePaths), File.pathSeparator);
    if(option == null) {
      $$$reportNull$$$0(1);
    }

    return option;
  }

  @NotNull
  public static List<File> detectLibDirs(@NotNull File appLibDir) {
    if(appLibDir == null) {
      $$$reportNull$$$0(2);
    }

    ArrayList libDirs = new ArrayList();
    libDirs.add(appLibDir);
    String extraLibDirsStr = System.getProperty("launcher.app.extra.lib.dirs");
    if(extraLibDirsStr != null) {
      // Quoting keeps the separator literal in the regex. String.split drops trailing empty
      // entries, but an empty entry in the middle yields appLibDir itself again.
      String[] extraLibDirs = extraLibDirsStr.split(Pattern.quote(File.pathSeparator));
      int count = extraLibDirs.length;

      for(int j = 0; j < count; ++j) {
        String extraLibDir = extraLibDirs[j];
        libDirs.add(new File(appLibDir, extraLibDir));
      }
    }

    if(libDirs == null) {
      $$$reportNull$$$0(3);
    }

    return libDirs;
  }

  // Reports a violated @NotNull contract of a parameter or return value.
  private static void $$$reportNull$$$0(int index) {
    String format;
    switch(index) {
      case 1:
      case 3:
        format = "@NotNull method %s.%s must not return null";
        break;
      default:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
    }

    Object[] args;
    switch(index) {
      case 1:
      case 3:
        args = new Object[2];
        break;
      default:
        args = new Object[3];
    }

    switch(index) {
      case 1:
      case 3:
        args[0] = "com/jetbrains/launcher/util/AppRuntimeUtil";
        break;
      case 2:
        args[0] = "appLibDir";
        break;
      default:
        args[0] = "relativePaths";
    }

    switch(index) {
      case 1:
        args[1] = "extraLibDirsToJvmOption";
        break;
      case 3:
        args[1] = "detectLibDirs";
        break;
      default:
        args[1] = "com/jetbrains/launcher/util/AppRuntimeUtil";
    }

    switch(index) {
      case 1:
      case 3:
        break;
      case 2:
        args[2] = "detectLibDirs";
        break;
      default:
        args[2] = "extraLibDirsToJvmOption";
    }

    String message = String.format(format, args);
    RuntimeException exception;
    switch(index) {
      case 1:
      case 3:
        exception = new IllegalStateException(message);
        break;
      default:
        exception = new IllegalArgumentException(message);
    }

    throw exception;
  }
}
