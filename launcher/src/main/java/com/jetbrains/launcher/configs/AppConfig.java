/*
 * Read-only application settings: name, description, service and daemon identifiers, start and
 * stop timeouts, and optional directory paths. The nullable path getters may return null when no
 * value is set.
 */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.AppName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AppConfig {
	@NotNull
	AppName getAppName();

	@NotNull
	String getAppDescription();

	@NotNull
	String getWinServiceName();

	@NotNull
	String getMacDaemonLabel();

	@NotNull
	String getMacDaemonUser();

	int getStartTimeoutSeconds();

	int getStopTimeoutSeconds();

	@Nullable
	String getBaseDirPath();

	@Nullable
	String getAppLibDirPath();

	@Nullable
	String getAppLogsDirPath();

	@Nullable
	String getLauncherLogsDirPath();

	@Nullable
	String getYourKitHomePath();
}
