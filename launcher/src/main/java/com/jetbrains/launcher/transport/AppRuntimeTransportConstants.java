/*
 * The system property name that carries extra application library directories to a launched JVM.
 */
package com.jetbrains.launcher.transport;

import org.jetbrains.annotations.NotNull;

public interface AppRuntimeTransportConstants {
  @NotNull String APP_EXTRA_LIB_DIRS = "launcher.app.extra.lib.dirs";
}
