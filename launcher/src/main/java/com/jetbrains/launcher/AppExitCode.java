package com.jetbrains.launcher;

/** Exit codes of the application process, read by the launcher to decide whether to restart it. */
public enum AppExitCode {
  /**
   * The launcher reads these numbers, so changing one changes how it reacts to the exit.
   */
  EXIT(0), RESTART(3), RESTART_ERROR(4);

  private final int myValue;

  AppExitCode(int value) {
    myValue = value;
  }

  public int getValue() {
    return myValue;
  }
}
