/*
 * Base for JvmOptionsProvider in which the full method drops the Java info and calls a shorter
 * overload. By default that overload returns an empty list, so subclasses override whichever one
 * they need.
 */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.plugins.PluginContext;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class JvmOptionsProviderAdapter implements JvmOptionsProvider {
	@Override
	@NotNull
	public List<String> getJvmOptions(@NotNull PluginContext context, @NotNull AppJavaInfo appJavaInfo, @NotNull AppFiles appFiles) {
		// The appJavaInfo argument is ignored here.
		return getJvmOptions(context, appFiles);
	}

	@NotNull
	public List<String> getJvmOptions(@NotNull PluginContext context, @NotNull AppFiles appFiles) {
		return Collections.emptyList();
	}
}
