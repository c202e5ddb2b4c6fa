/*
 * Minimal context with only the core arguments and the launcher config. The other contexts extend
 * it.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.configs.LauncherConfig;

import org.jetbrains.annotations.NotNull;

public interface LauncherCoreContext {
	@NotNull
	CoreArguments getArguments();

	@NotNull
	LauncherConfig getLauncherConfig();
}
