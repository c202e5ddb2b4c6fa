/*
 * Answers lock queries about a launcher from two lock files found under the launcher logs folder:
 * a base lock holding the launcher's state, and a control lock. Each query first takes the control
 * lock through ControlLock.lock(), asks the base lock, and releases the control lock in finally,
 * so queries from holders of the same control file do not interleave. Launcher home and PID are
 * loaded from the logs folder only while the base lock is held.
 */
package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.util.RuntimeUtil;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LauncherAwareAppLockCheckerImpl implements LauncherAwareAppLockChecker {
    @NotNull
    protected final UpdatableAppLock<File> myBaseLock;

    @NotNull
    protected final ControlLock myControlLock;

    @NotNull
    protected File myLauncherLogsFolder;

    LauncherAwareAppLockCheckerImpl(@NotNull File launcherLogsFolder) {
        myBaseLock = new AppLockImpl(getBaseLockFile(launcherLogsFolder));
        myControlLock = new ControlLock(getControlLockFile(launcherLogsFolder));
        myLauncherLogsFolder = launcherLogsFolder;
    }

    @NotNull
    protected static File getBaseLockFile(@NotNull File launcherLogsFolder) {
        return RuntimeUtil.getLauncherLockFile(launcherLogsFolder);
    }

    @NotNull
    protected static File getControlLockFile(@NotNull File launcherLogsFolder) {
        return RuntimeUtil.getLauncherControlLockFile(launcherLogsFolder);
    }

    @Override
    public boolean isLocked() throws InitException {
        // The control lock is taken before the try, so a failure to get it propagates without
        // calling unlock.
        myControlLock.lock();
        try {
            return myBaseLock.isLocked();
        }
        finally {
            myControlLock.unlock();
        }
    }

    @Nullable
    @Override
    public AppState getState() throws InitException {
        myControlLock.lock();
        try {
            return myBaseLock.getState();
        }
        finally {
            myControlLock.unlock();
        }
    }

    @Override
    @Nullable
    public File getLauncherHome() throws InitException {
        myControlLock.lock();
        try {
            // The home is read only when the base lock is held; an unlocked base yields null, and
            // an IOException from loading becomes an InitException.
            return myBaseLock.isLocked() ? RuntimeUtil.loadLauncherHome(myLauncherLogsFolder) : null;
        }
        catch (IOException e) {
            throw new InitException("Failed to load launcher home: " + e.getMessage(), e);
        }
        finally {
            myControlLock.unlock();
        }
    }

    @Override
    @Nullable
    public Integer getLauncherPid() throws InitException {
        myControlLock.lock();
        try {
            // Same pattern as getLauncherHome, giving the PID as an Integer or null.
            return myBaseLock.isLocked() ? Integer.valueOf(RuntimeUtil.loadLauncherPid(myLauncherLogsFolder)) : null;
        }
        catch (IOException e) {
            throw new InitException("Failed to load launcher PID: " + e.getMessage(), e);
        }
        finally {
            myControlLock.unlock();
        }
    }
}
