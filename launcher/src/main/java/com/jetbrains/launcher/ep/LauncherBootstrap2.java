/*
 * Sets the launcher's system properties through CmdUtil, then runs the standalone Main entry
 * point.
 */
package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.util.CmdUtil;

import org.jetbrains.annotations.NotNull;

public class LauncherBootstrap2 {
  public static void main2(@NotNull String[] args) {
    CmdUtil.setSystemProperties();
    Main.main(args);
  }
}
