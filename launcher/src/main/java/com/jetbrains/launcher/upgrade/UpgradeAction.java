package com.jetbrains.launcher.upgrade;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * An upgrade step that can be undone: backup must run before upgrade so rollback can restore the
 * prior state.
 */
public interface UpgradeAction {

  @NotNull
  String getName();

  /** Makes a backup copy required to successfully roll this action back. */
  void backup() throws IOException;

  /**
   * Performs upgrade action, actually, modifies environment to the new state.
   */
  void upgrade() throws IOException;

  /**
   * Rolls things back.
   */
  void rollback() throws IOException;
}
