/*
 * Holds the application lock and records the launcher's runtime data (launcher home and current
 * pid, plus a start flag for run states) in the launcher logs folder while the lock is held. On
 * release it deletes the pid and home files. lock, unlock and updateLock each take the inherited
 * control lock first, so they never interleave. lock takes the base lock, writes the runtime data
 * and registers a Destroyer step that calls unlock. updateLock moves both inherited locks to a new
 * logs folder and carries the runtime data over. myLocked and myDestroyerStep are the state these
 * methods share.
 */
package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.AppFixedFiles;
import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.DestroyerStep;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.ThrowableRunnable;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.ProcessUtil;
import com.jetbrains.launcher.util.RuntimeUtil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LauncherAwareAppLockImpl extends LauncherAwareAppLockCheckerImpl implements LauncherAwareAppLock,
                                                                                  UpdatableAppLock<File> {
  @NotNull
  private final Logger LOG = Logger.getLogger(LauncherAwareAppLockImpl.class);

  @NotNull
  private final AppFixedFiles myAppFixedFiles;

  /**
   * True only between a successful lock and the next unlock. unlock and updateLock use it to
   * decide whether runtime files exist to delete or move.
   */
  private boolean myLocked = false;

  /**
   * The Destroyer step registered by the last successful lock. Cleared in unlock so the step is
   * not left registered after release.
   */
  @Nullable
  private DestroyerStep myDestroyerStep;

  LauncherAwareAppLockImpl(@NotNull File launcherLogsFolder, @NotNull AppFixedFiles appFixedFiles) {
    super(launcherLogsFolder);
    myAppFixedFiles = appFixedFiles;
  }

  @Override
  public void lock(@NotNull AppState state) throws InitException, CannotAcquireAppLockException {
    myControlLock.lock();
    try {
      // The step is registered before anything is acquired, so the finally below must remove it on
      // every failure path.
      DestroyerStep destroyerStep = Destroyer.get().addStep(new Runnable() {
        @Override
        public void run() {
          LauncherAwareAppLockImpl.this.unlock();
        }
      });

      // These two flags let the finally undo exactly what succeeded. If the base lock was taken
      // but initLock threw, the base lock is released. On any failure the step is removed and
      // myLocked stays false.
      boolean locked = false;
      boolean initialized = false;
      try {
        myBaseLock.lock(state);
        locked = true;

        initLock(myLauncherLogsFolder, myAppFixedFiles, state);
        initialized = true;
      } finally {
        if (!initialized) {
          if (locked) {
            myBaseLock.unlock();
          }

          destroyerStep.remove();
        }
      }

      // State is published only after the base lock and the runtime data both succeeded.
      myLocked = true;
      myDestroyerStep = destroyerStep;
    } finally {
      myControlLock.unlock();
    }
  }

  @Override
  public void unlock() {
    // unlock still runs its cleanup if the control lock cannot be taken; the InitException is only
    // logged. It releases the control lock only if it got it.
    boolean controlLockLocked = false;
    try {
      myControlLock.lock();
      controlLockLocked = true;
    } catch (InitException e) {
      ExceptionUtil.logWarning(LOG, "Failed to acquire control lock", e);
    }

    try {
      if (myLocked) {
        finalizeLock(myLauncherLogsFolder);
        myBaseLock.unlock();
      }
    } finally {
      // Reset in finally so that state and the Destroyer step are cleared even if deleting files
      // or releasing the base lock throws. A later unlock then skips the release.
      myLocked = false;
      if (myDestroyerStep != null) {
        myDestroyerStep.remove();
        myDestroyerStep = null;
      }

      if (controlLockLocked) {
        myControlLock.unlock();
      }
    }
  }

  /**
   * Writes the home and pid files, and the start flag only for a non-null run state. updateLock
   * passes null, so moving a held lock never sets the start flag again. An IOException becomes an
   * InitException carrying its message.
   */
  private static void initLock(@NotNull File launcherLogsFolder, @NotNull AppFixedFiles appFixedFiles, @Nullable AppState state)
    throws InitException {
    try {
      RuntimeUtil.saveLauncherHome(launcherLogsFolder, appFixedFiles);
      RuntimeUtil.saveLauncherPid(launcherLogsFolder, ProcessUtil.getCurrentPid());

      if (state != null && state.isRunState()) {
        RuntimeUtil.setStartFlag(launcherLogsFolder, appFixedFiles);
      }
    } catch (IOException e) {
      throw new InitException("Failed to save launcher runtime data: " + e.getMessage(), e);
    }
  }

  /**
   * Deletes only the pid and home files; a start flag written by initLock is left in place.
   */
  private static void finalizeLock(@NotNull File launcherLogsFolder) {
    FileUtil.delete(RuntimeUtil.getLauncherPidFile(launcherLogsFolder));
    FileUtil.delete(RuntimeUtil.getLauncherHomeFile(launcherLogsFolder));
  }

  @Override
  public void updateLock(@NotNull final File newLauncherLogsFolder, @NotNull final ThrowableRunnable<InitException> innerAction) throws InitException {
    myControlLock.lock();
    try {
      // The folder switch runs as the innermost callback, inside the base lock update and then the
      // control lock update, with the control lock held throughout.
      myBaseLock.updateLock(getBaseLockFile(newLauncherLogsFolder), new ThrowableRunnable<InitException>() {
        @Override
        public void run() throws InitException {
          LauncherAwareAppLockImpl.this.myControlLock.updateLock(getControlLockFile(newLauncherLogsFolder), new ThrowableRunnable<InitException>() {
            @Override
            public void run() throws InitException {
              // Moving to the same folder returns at once without running innerAction.
              if (newLauncherLogsFolder.equals(myLauncherLogsFolder)) {
                return;
              }

              if (!myLocked) {
                innerAction.run();
                myLauncherLogsFolder = newLauncherLogsFolder;
                return;
              }

              // When locked, runtime data is written to the new folder before innerAction. If
              // either throws InitException, the new files are deleted and the old folder is left
              // intact. On success the old files are deleted and only then is the folder switched.
              try {
                initLock(newLauncherLogsFolder, myAppFixedFiles, null);
                innerAction.run();
              } catch (InitException e) {
                finalizeLock(newLauncherLogsFolder);
                throw e;
              }

              finalizeLock(myLauncherLogsFolder);
              myLauncherLogsFolder = newLauncherLogsFolder;
            }
          });
        }
      });
    } finally {
      myControlLock.unlock();
    }
  }
}
