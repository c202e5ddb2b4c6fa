/*
 * A Runnable variant whose run method may throw the checked type E.
 */
package com.jetbrains.launcher;

public interface ThrowableRunnable<E extends Throwable> {
  void run() throws E;
}
