/*
 * Validates launcher configs, with a separate check for command-based and Java-based ones.
 * Failures surface as InitException.
 */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.InitException;

import org.jetbrains.annotations.NotNull;

public interface LauncherConfigValidator {
	void validateCmdConfig(@NotNull LauncherCmdConfig config) throws InitException;

	void validateJavaConfig(@NotNull LauncherJavaConfig config) throws InitException;
}
