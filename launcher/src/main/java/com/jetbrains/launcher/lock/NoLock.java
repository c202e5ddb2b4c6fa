/*
 * Null-object lock whose acquisition always succeeds without holding anything, which reports
 * itself unlocked with no state, for callers that need an AppLock but no locking.
 */
package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.InitException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NoLock implements AppLock {
    @Override
    public void lock(@NotNull AppState state) throws InitException, CannotAcquireAppLockException {}

    @Override
    public void unlock() {}

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    @Nullable
    public AppState getState() {
        return null;
    }
}
