/*
 * Three ways a run can end: plain exit, or restart by application or launcher.
 */
package com.jetbrains.launcher.run;

public enum ExitAction {
  EXIT,
  RESTART_BY_APPLICATION,
  RESTART_BY_LAUNCHER
}
