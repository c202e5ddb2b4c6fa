/*
 * Mac daemon plist file names; the dist name has a different base from the plain one.
 */
package com.jetbrains.launcher.constants;

import org.jetbrains.annotations.NotNull;

public interface MacDaemonConfigConstants {

  @NotNull String MAC_DAEMON_CONFIG_FILE_NAME = "launcher.daemon.plist";
  @NotNull String MAC_DAEMON_CONFIG_DIST_FILE_NAME = "launcher.mac.daemon.plist" + CommonConstants.DIST_SUFFIX;
}
