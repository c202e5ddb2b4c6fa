/*
 * Lock taken with an AppState and released by unlock, queryable through AppLockChecker.
 */
package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.InitException;

import org.jetbrains.annotations.NotNull;

public interface AppLock extends AppLockChecker {
    void lock(@NotNull AppState state) throws InitException, CannotAcquireAppLockException;

    void unlock();
}
