/*
 * Launcher config that controls the application through external command arrays: start, status,
 * stop and soft stop. The configure command is optional.
 */
package com.jetbrains.launcher.configs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LauncherCmdConfig extends LauncherConfig {
	@Nullable
	String[] getConfigureCommand();

	@NotNull
	String[] getStartCommand();

	@NotNull
	String[] getStatusCommand();

	@NotNull
	String[] getStopCommand();

	@NotNull
	String[] getStopSoftCommand();
}
