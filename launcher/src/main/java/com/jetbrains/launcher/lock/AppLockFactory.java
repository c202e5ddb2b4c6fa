/*
 * Static helpers for building application locks and for running an InitAction while one is held.
 * Both withLock variants acquire first, run the action, and always unlock in finally; the timed
 * variant instead polls lock() through WaitFor until it succeeds or the timeout expires. Each
 * createLock variant builds a LauncherAwareAppLockImpl from a launcher logs folder and fixed
 * files; the UpToDateLauncherContext variant also subscribes to context changes so the lock
 * follows the logs folder when it moves. Composite and no-op locks are also produced here.
 */
package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.AppFixedFiles;
import com.jetbrains.launcher.InitAction;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ThrowableRunnable;
import com.jetbrains.launcher.run.LauncherContextListener;
import com.jetbrains.launcher.run.UpToDateLauncherContext;
import com.jetbrains.launcher.util.TimeoutException;
import com.jetbrains.launcher.util.WaitFor;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public abstract class AppLockFactory {
    @NotNull
    public static LauncherExitCode withLock(@NotNull AppLock appLock,
                                            @NotNull AppState state,
                                            @NotNull InitAction action) throws InitException, CannotAcquireAppLockException {
        // Locking happens before the try block, so a failed acquisition propagates without calling
        // unlock on a lock that was never held.
        appLock.lock(state);
        try {
            return action.run();
        } finally {
            appLock.unlock();
        }
    }

    @NotNull
    public static LauncherExitCode withLock(@NotNull final AppLock appLock,
                                            @NotNull final AppState state,
                                            @NotNull InitAction action,
                                            long timeoutInMillis) throws InitException, CannotAcquireAppLockException {
        try {
            // keeps retrying the lock until it is acquired or the timeout expires
            new WaitFor<RuntimeException>(timeoutInMillis) {
                // Any exception from lock(), InitException included, counts as a failed attempt
                // and is swallowed, so only the timeout's message reaches the caller.
                protected boolean condition() {
                    try {
                        appLock.lock(state);
                        return true;
                    } catch (Exception ignore) {
                        return false;
                    }
                }
            };
        } catch (TimeoutException e) {
            // The timeout becomes the checked acquisition failure, with the TimeoutException kept
            // as its cause.
            throw new CannotAcquireAppLockException("Failed to acquire lock: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, because this method only declares InitException
            // and CannotAcquireAppLockException.
            throw new RuntimeException(e);
        }
        // Reached only after condition() has returned true, so the unlock in finally always
        // matches a successful lock().
        try {
            return action.run();
        } finally {
            appLock.unlock();
        }
    }

    @NotNull
    public static LauncherAwareAppLockChecker createLockChecker(@NotNull final LauncherContext context) {
        return createLockChecker(context.getAppFiles().getLauncherLogsFolder());
    }

    @NotNull
    public static LauncherAwareAppLockChecker createLockChecker(@NotNull File launcherLogsFolder) {
        return createLockCheckerImpl(launcherLogsFolder);
    }

    @NotNull
    public static LauncherAwareAppLock createLock(@NotNull AppFiles appFiles) {
        return createLockImpl(appFiles);
    }

    @NotNull
    public static LauncherAwareAppLock createLock(@NotNull File launcherLogsFolder, @NotNull AppFixedFiles appFixedFiles) {
        return createLockImpl(launcherLogsFolder, appFixedFiles);
    }

    @NotNull
    public static LauncherAwareAppLock createLock(@NotNull final UpToDateLauncherContext context) {
        final LauncherAwareAppLockImpl lockImpl = createLockImpl(context.getAppFiles());
        context.addListener(new LauncherContextListener() {
            @Override
            public void launcherContextChanged(@NotNull LauncherContext newContext) throws InitException {
                // On each context change the lock is moved to the new context's logs folder; the
                // inner action is empty because nothing else has to happen while both locations
                // are held.
                lockImpl.updateLock(newContext.getAppFiles().getLauncherLogsFolder(), new ThrowableRunnable<InitException>() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
        return lockImpl;
    }

    @NotNull
    public static AppLock createCompositeLock(@NotNull final AppLock firstLock, @NotNull final AppLock secondLock) {
        return new CompositeAppLock(firstLock, secondLock);
    }

    @NotNull
    public static AppLock createNoLock() {
        return new NoLock();
    }

    @NotNull
    private static LauncherAwareAppLockImpl createLockImpl(@NotNull AppFiles appFiles) {
        // The AppFiles instance is passed again as the AppFixedFiles argument, with its own logs
        // folder supplying the first argument.
        return createLockImpl(appFiles.getLauncherLogsFolder(), appFiles);
    }

    @NotNull
    private static LauncherAwareAppLockImpl createLockImpl(@NotNull File launcherLogsFolder, @NotNull AppFixedFiles appFixedFiles) {
        return new LauncherAwareAppLockImpl(launcherLogsFolder, appFixedFiles);
    }

    @NotNull
    private static LauncherAwareAppLockChecker createLockCheckerImpl(@NotNull File launcherLogsFolder) {
        return new LauncherAwareAppLockCheckerImpl(launcherLogsFolder);
    }
}
