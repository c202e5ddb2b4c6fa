/*
 * A handle for a registered cleanup step, through which the step can be withdrawn.
 */
package com.jetbrains.launcher;

public interface DestroyerStep {
  void remove();
}
