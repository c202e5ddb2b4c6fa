/*
 * Full launcher context: the application config, the application files and a way to create an
 * agent facade. withArguments returns a context built on different Arguments.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.run.AgentFacade;

import org.jetbrains.annotations.NotNull;

public interface LauncherContext extends LauncherConfigFilesAwareContext {
	@NotNull
	AppConfig getAppConfig();

	@NotNull
	AppFilesEx getAppFiles();

	@NotNull
	AgentFacade createAgentFacade();

	@NotNull
	LauncherContext withArguments(@NotNull Arguments arguments);
}
