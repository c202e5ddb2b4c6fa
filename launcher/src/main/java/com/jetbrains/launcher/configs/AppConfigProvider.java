/*
 * Extension point that, given the application's fixed files, may return a config folder path, or
 * null.
 */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.AppFixedFiles;
import com.jetbrains.launcher.LauncherExtension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AppConfigProvider extends LauncherExtension {
	@Nullable
	String getAppConfigFolderPath(@NotNull AppFixedFiles fixedFiles);
}
