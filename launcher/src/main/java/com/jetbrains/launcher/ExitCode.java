/*
 * Pairs three outcomes with fixed integer codes, each exposed through getCode.
 */
package com.jetbrains.launcher;

public enum ExitCode {
  UPGRADE(10), RESTART(20), DIE(30);

  private final int myCode;

  private ExitCode(int code) {
    myCode = code;
  }

  public int getCode() {
    return myCode;
  }
}
