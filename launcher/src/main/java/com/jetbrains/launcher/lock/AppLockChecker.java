package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.InitException;

import org.jetbrains.annotations.Nullable;

/**
 * Read-only view of a lock's holder, usable from another process.
 */
public interface AppLockChecker {
    /** @return true if lock file is acquired or false otherwise */
    boolean isLocked() throws InitException;

    /** @return one of AppState or null if file is not locked */
    @Nullable
    AppState getState() throws InitException;
}
