/*
 * Defines the key string used for the application's Java home setting.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

public interface EmbeddedLauncherOptions {

  @NotNull public static final String APP_JAVA_HOME = "launcher.app.java.home";
}
