/*
 * Combines two locks so they act as one: lock takes the first then the second, unlock releases
 * them in reverse order, and the queries give the first lock's answer before falling back to the
 * second.
 */
package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.InitException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CompositeAppLock implements AppLock {
    @NotNull
    private final AppLock myFirstLock;

    @NotNull
    private final AppLock mySecondLock;

    CompositeAppLock(@NotNull AppLock firstLock, @NotNull AppLock secondLock) {
        myFirstLock = firstLock;
        mySecondLock = secondLock;
    }

    /**
     * If locking the second lock throws, the first is released in finally so a failure does not
     * leave just the first one held.
     */
    public void lock(@NotNull AppState state) throws InitException, CannotAcquireAppLockException {
        myFirstLock.lock(state);
        boolean ok = false;
        try {
            mySecondLock.lock(state);
            ok = true;
        }
        finally {
            if (!ok) {
                myFirstLock.unlock();
            }
        }
    }

    /**
     * The first lock is released even when releasing the second throws.
     */
    public void unlock() {
        try {
            mySecondLock.unlock();
        }
        finally {
            myFirstLock.unlock();
        }
    }

    public boolean isLocked() throws InitException {
        return myFirstLock.isLocked() || mySecondLock.isLocked();
    }

    @Override
    @Nullable
    public AppState getState() throws InitException {
        AppState state = myFirstLock.getState();
        return state != null? state : mySecondLock.getState();
    }
}
