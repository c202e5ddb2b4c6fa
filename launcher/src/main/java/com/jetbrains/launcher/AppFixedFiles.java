package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/** Files of the application home whose places do not depend on the application configuration. */
public interface AppFixedFiles extends PathResolver {
  @NotNull
  File getAppHome();

  /** Returns the base name of the application files, e.g. of its start script and config files. */
  @NotNull
  String getAppFileName();

  @NotNull
  File getAppBinFolder();

  /**
   * The extension depends on the platform: ".bat" on Windows, ".sh" elsewhere.
   */
  @NotNull
  File getAppScriptFile();

  @NotNull
  File getLauncherBinFolder();

  @NotNull
  File getLauncherLibFolder();

  @NotNull
  File getLauncherPluginsFolder();

  @NotNull
  File getJetServiceExecutable();

  @NotNull
  File getMacDaemonScriptFile();

  /** Returns the path to store for the given one: relative to currentPath unless moving the home would break it. */
  @NotNull
  String getMovingSafePath(@NotNull File currentPath, @NotNull File path);

  /**
   * The result is canonical, so every resolved path shares the canonical base.
   */
  @NotNull
  File resolvePath(@NotNull File basePath, @NotNull String path);
}
