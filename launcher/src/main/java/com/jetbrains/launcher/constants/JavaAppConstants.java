/*
 * Gives suffixes for JVM options files; the dist and default variants derive from the base, as
 * ".jvmoptions.dist" and ".default.jvmoptions".
 */
package com.jetbrains.launcher.constants;

import org.jetbrains.annotations.NotNull;

public interface JavaAppConstants {

  @NotNull String APP_JVM_OPTIONS_FILE_NAME_SUFFIX = ".jvmoptions";
  @NotNull String APP_JVM_OPTIONS_DIST_FILE_NAME_SUFFIX = APP_JVM_OPTIONS_FILE_NAME_SUFFIX + CommonConstants.DIST_SUFFIX;
  @NotNull String APP_DEFAULT_JVM_OPTIONS_FILE_NAME_SUFFIX = ".default" + APP_JVM_OPTIONS_FILE_NAME_SUFFIX;

}
