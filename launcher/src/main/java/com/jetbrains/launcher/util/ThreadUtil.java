package com.jetbrains.launcher.util;

public class ThreadUtil {
  /**
   * Sleeps without throwing; an interruption ends the sleep early and is kept in the thread's
   * interrupt flag.
   */
  public static void sleep(long millis) {
    try {
      // Callers can tell an early wake-up only by checking the thread's interrupt flag.
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
