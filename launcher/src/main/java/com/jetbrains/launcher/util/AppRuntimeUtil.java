/*
 * Passes extra library directories to a child JVM as a system property, and reads them back there
 * as files relative to the application's lib directory.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.transport.AppRuntimeTransportConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class AppRuntimeUtil {
  @NotNull
  public static String extraLibDirsToJvmOption(@NotNull String... relativePaths) {
    // For example, on Unix the paths "a" and "b/c" give -Dlauncher.app.extra.lib.dirs=a:b/c; the
    // paths are joined as given, with no quoting.
    return "-D" + AppRuntimeTransportConstants.APP_EXTRA_LIB_DIRS + "=" + StringUtil.join(Arrays.asList(relativePaths), File.pathSeparator);
  }

  @NotNull
  public static List<File> detectLibDirs(@NotNull File appLibDir) {
    List<File> libDirs = new ArrayList<File>();
    libDirs.add(appLibDir);
    String extraLibDirsStr = System.getProperty(AppRuntimeTransportConstants.APP_EXTRA_LIB_DIRS);
    if(extraLibDirsStr != null) {
      // Pattern.quote keeps the separator literal; appLibDir always comes first, and each entry is
      // resolved relative to it.
      String[] extraLibDirs = extraLibDirsStr.split(Pattern.quote(File.pathSeparator));
      for (String extraLibDir : extraLibDirs) {
        libDirs.add(new File(appLibDir, extraLibDir));
      }
    }

    return libDirs;
  }
}
