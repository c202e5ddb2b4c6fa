/*
 * Launcher config that starts the application through a wrapper class name and the arguments
 * passed to it.
 */
package com.jetbrains.launcher.configs;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface LauncherJavaConfig extends LauncherConfig {
	@NotNull
	String getAppWrapperClassName();

	@NotNull
	List<String> getAppWrapperArgs();
}
