/*
 * Names the system properties carrying the application home directory and name.
 */
package com.jetbrains.launcher.transport;

import org.jetbrains.annotations.NotNull;

public interface CoreTransportConstants {
  @NotNull String APP_HOME_PROPERTY = "launcher.app.home";
  @NotNull String APP_NAME_PROPERTY = "launcher.app.name";
}
