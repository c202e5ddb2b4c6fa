/*
 * Process helpers: loads a native DLL chosen by JVM bitness, and exits after flushing the console
 * and sleeping for an optional delay set earlier.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.Static;
import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.log.Console;

import java.io.File;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SystemUtil {
  @Static @Nullable private static volatile Long ourExitDelay = null;

  public static void loadDll(@NotNull File dir, @NotNull String dllName) {
    // the library file name carries the JVM bitness suffix
    String libPath = new File(dir, dllName + (SystemInfo.isJvm64Bit ? "64" : "32") + ".dll").getAbsolutePath();
    System.load(libPath);
  }

  public static void setExitDelay(long exitDelayMilliseconds) {
    ourExitDelay = exitDelayMilliseconds;
  }

  @Contract("_ -> fail")
  public static void exit(int exitCode) {
    Console.flush();
    // Read once into a local so a concurrent setExitDelay cannot change it between the null check
    // and the sleep.
    Long exitDelay = ourExitDelay;
    if (exitDelay != null) {
      ThreadUtil.sleep(exitDelay);
    }
    System.exit(exitCode);
  }
}
