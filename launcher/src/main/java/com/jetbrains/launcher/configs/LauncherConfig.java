/*
 * Common launcher config. It is checked through a validator and turned into an agent facade
 * through a factory of any result type.
 */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.InitException;

import org.jetbrains.annotations.NotNull;

public interface LauncherConfig {
	void validate(@NotNull LauncherConfigValidator validator) throws InitException;

	@NotNull
	<T> T createAgentFacade(@NotNull AgentFacadeFactory<T> factory);
}
