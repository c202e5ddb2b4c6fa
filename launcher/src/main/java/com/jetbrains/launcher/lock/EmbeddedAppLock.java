/*
 * In-process lock: every instance in the JVM shares one static map from lock file to held state,
 * and putIfAbsent makes acquisition atomic, so only one holder per file exists at a time.
 * Acquiring registers a Destroyer step so the entry is released at shutdown, and unlocking removes
 * both the entry and that step. updateLock moves a held lock to another file by taking the new key
 * with the same state before releasing the old one.
 */
package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.DestroyerStep;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.Static;
import com.jetbrains.launcher.ThrowableRunnable;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class EmbeddedAppLock implements UpdatableAppLock<File> {
    @NotNull
    private static final String LOCK_IS_ALREADY_ACQUIRED_ERROR_TEXT = "Embedded lock is already acquired by another embedded process";

    @Static
    @NotNull
    private static final ConcurrentHashMap<File, AppState> LOCKS = new ConcurrentHashMap<File, AppState>();

    @NotNull
    private File myFile;

    @Nullable
    private DestroyerStep myDestroyerStep;

    EmbeddedAppLock(@NotNull File file) {
        myFile = file;
    }

    @Override
    public synchronized void lock(@NotNull AppState state) throws InitException, CannotAcquireAppLockException {
        // The shutdown step is added before the attempt and removed on failure, so a held entry
        // never lacks a cleanup step.
        DestroyerStep destroyerStep = Destroyer.get().addStep(new Runnable() {
            @Override
            public void run() {
                unlock();
            }
        });
        if (tryLock(state, myFile)) {
            myDestroyerStep = destroyerStep;
        } else {
            destroyerStep.remove();
            throw new CannotAcquireAppLockException(LOCK_IS_ALREADY_ACQUIRED_ERROR_TEXT);
        }
    }

    @Override
    public synchronized void unlock() {
        doRelease(myFile);
        if (myDestroyerStep != null) {
            myDestroyerStep.remove();
            myDestroyerStep = null;
        }
    }

    @Override
    public synchronized boolean isLocked() throws InitException {
        // True when any instance holds this file, not only this one.
        return LOCKS.containsKey(myFile);
    }

    @Override
    @Nullable
    public synchronized AppState getState() {
        return LOCKS.get(myFile);
    }

    @Override
    public synchronized void updateLock(@NotNull File newFile,
                                        @NotNull ThrowableRunnable<InitException> innerAction) throws InitException {
        // Moving to the same file is a no-op and does not run innerAction.
        if (newFile.equals(myFile)) {
            return;
        }
        AppState state = getState();
        // Nothing is held, so only the target file changes after the action succeeds.
        if (state == null) {
            innerAction.run();
            myFile = newFile;
            return;
        }
        // The new key is taken with the current state before the old one is released, so the lock
        // stays held during the switch.
        if (!tryLock(state, newFile)) {
            throw new InitException("Failed to change embedded lock: " + newFile.getAbsolutePath() + ": " + LOCK_IS_ALREADY_ACQUIRED_ERROR_TEXT);
        }
        try {
            innerAction.run();
        } catch (InitException e) {
            // On failure the new key is released and the old file stays locked and current.
            doRelease(newFile);
            throw e;
        }
        doRelease(myFile);
        myFile = newFile;
    }

    private static boolean tryLock(@NotNull AppState state, @NotNull File file) {
        return LOCKS.putIfAbsent(file, state) == null;
    }

    private static void doRelease(@NotNull File file) {
        LOCKS.remove(file);
    }
}
