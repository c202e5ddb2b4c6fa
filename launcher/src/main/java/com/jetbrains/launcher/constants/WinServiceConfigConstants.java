/*
 * Windows service settings file names and a fixed marker string; as with the Mac daemon files, the
 * dist name has a different base from the plain name.
 */
package com.jetbrains.launcher.constants;

import org.jetbrains.annotations.NotNull;

public interface WinServiceConfigConstants {

  @NotNull String WIN_SERVICE_CONFIG_FILE_NAME = "launcher.service.settings.xml";
  @NotNull String WIN_SERVICE_CONFIG_DIST_FILE_NAME = "launcher.win.service.settings.xml" + CommonConstants.DIST_SUFFIX;
  @NotNull String STARTED_MARKER = "###-STARTED-f0SJK3P4wGKm6dOdWlouxGHLBO5Pogsbq27V7h9M-###";

}
