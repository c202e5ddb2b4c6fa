package com.jetbrains.launcher;

/** Exit codes of the launcher process. */
public enum LauncherExitCode {
  /**
   * The exit status comes from getValue, not the ordinal, so constant order carries no meaning.
   */
  OK(0), NO(1), ERROR(2), ILLEGAL_STATE(3), INTERRUPTED(4), WRONG_USAGE(5);

  private final int myValue;

  LauncherExitCode(int value) {
    myValue = value;
  }

  public int getValue() {
    return myValue;
  }
}
