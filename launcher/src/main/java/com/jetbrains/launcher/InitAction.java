/*
 * A single initialization step that returns an exit code or fails with InitException.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

public interface InitAction {

  @NotNull LauncherExitCode run() throws InitException ;
}
