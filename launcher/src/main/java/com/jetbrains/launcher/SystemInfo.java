/*
 * Reads OS, architecture and user system properties once, at class initialization, into public
 * constants. The flags are substring tests on the lower-cased os.name and os.arch, so several can
 * be true together, and a missing property leaves all of them false.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SystemInfo {
  @NotNull
  private static String getNotNullLowerCase(@Nullable String string) {
    return string == null ? "" : string.toLowerCase();
  }

  public static final String EOL = System.getProperty("line.separator", "\n");
  public static final String OS_NAME = System.getProperty("os.name");
  public static final String OS_ARCH;
  public static final boolean isWindows;
  public static final boolean isWindowsXP;
  public static final boolean isMac;
  public static final boolean isLinux;
  public static final boolean isSolaris;
  public static final boolean isFreeBSD;
  public static final boolean isAIX;
  public static final boolean isJvm64Bit;
  public static final boolean isX86;
  public static final boolean isAMD;
  public static final boolean isPPC;
  public static final boolean isSPARC;
  public static final boolean isRootUser;

  static {
    // Lower-casing makes the tests case-insensitive, so for example "Mac OS X" sets isMac.
    String name = getNotNullLowerCase(OS_NAME);
    isWindows = name.contains("windows");
    isWindowsXP = name.contains("windows xp");
    isMac = name.contains("mac");
    isLinux = name.contains("linux");
    isSolaris = name.contains("solaris") || name.contains("sunos");
    isFreeBSD = name.contains("freebsd");
    isAIX = name.contains("aix");
    OS_ARCH = System.getProperty("os.arch");
    String arch = getNotNullLowerCase(OS_ARCH);
    // Any architecture string containing 64 counts, so "amd64" sets both isJvm64Bit and isAMD, and
    // "x86_64" sets both isJvm64Bit and isX86.
    isJvm64Bit = arch.contains("64");
    isX86 = arch.contains("x86");
    isAMD = arch.contains("amd");
    isPPC = arch.contains("ppc");
    isSPARC = arch.contains("sparc");
    // Only the account name is compared, case-sensitively; the numeric user id is not checked.
    isRootUser = "root".equals(System.getProperty("user.name"));
  }
}
