/*
 * Context that exposes the parsed Arguments together with the application's config files.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

public interface LauncherConfigFilesAwareContext extends LauncherCoreContext {
	@NotNull
	Arguments getArguments();

	@NotNull
	AppConfigFilesEx getAppConfigFiles();
}
