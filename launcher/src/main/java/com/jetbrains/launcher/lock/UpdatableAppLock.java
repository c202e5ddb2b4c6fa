/*
 * An AppLock that can be moved to a new lock target of type T, running innerAction as part of the
 * move and possibly throwing InitException.
 */
package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.ThrowableRunnable;

import org.jetbrains.annotations.NotNull;

public interface UpdatableAppLock<T> extends AppLock {
  void updateLock(@NotNull final T lockFile, @NotNull final ThrowableRunnable<InitException> innerAction)
         throws InitException;
}
