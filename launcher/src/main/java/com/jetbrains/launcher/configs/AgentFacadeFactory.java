/*
 * Builds a result of any type T from a launcher config. It has one method for command-based
 * configs and one for Java-based configs.
 */
package com.jetbrains.launcher.configs;

import org.jetbrains.annotations.NotNull;

public interface AgentFacadeFactory<T> {
	@NotNull
	T createCmdAgent(@NotNull LauncherCmdConfig cmdConfig);

	@NotNull
	T createJavaAgent(@NotNull LauncherJavaConfig javaConfig);
}
