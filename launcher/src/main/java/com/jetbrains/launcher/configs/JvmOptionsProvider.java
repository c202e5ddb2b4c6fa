/*
 * Extension point that supplies extra JVM options for an application. It receives the plugin
 * context, Java info and application files.
 */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.LauncherExtension;
import com.jetbrains.launcher.plugins.PluginContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface JvmOptionsProvider extends LauncherExtension {
	@NotNull
	List<String> getJvmOptions(@NotNull PluginContext context, @NotNull AppJavaInfo appJavaInfo, @NotNull AppFiles appFiles);
}
