package com.jetbrains.launcher;

/**
 * Marker for types the launcher can load as extensions.
 */
public interface LauncherExtension {
	// a tag
}
