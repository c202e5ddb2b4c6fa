/*
 * Checks that withLock holds the lock in the given state while its action runs, and that the lock
 * is released once withLock returns with the action's exit code.
 */
package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.AppFixedFilesImpl;
import com.jetbrains.launcher.Initializer;
import com.jetbrains.launcher.LauncherExitCode;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class AppLockFactoryTest {
  @Rule public TemporaryFolder myFolder = new TemporaryFolder();

  @Test
  public void withLockReleasesTheLock() {
    // The lambda must return an exit code and cannot throw checked exceptions, so failures from
    // newFolder or the lock are rethrown unchecked.
    Initializer.runWithContext(() -> {
      try {
        File logs = myFolder.newFolder("logs");
        LauncherAwareAppLock lock = AppLockFactory.createLock(logs, new AppFixedFilesImpl(myFolder.getRoot()));
        assertEquals(LauncherExitCode.OK, AppLockFactory.withLock(lock, AppState.CONFIGURE, () -> {
          // A fresh checker built over the same logs folder sees the CONFIGURE state that withLock
          // set.
          assertEquals(AppState.CONFIGURE, AppLockFactory.createLockChecker(logs).getState());
          return LauncherExitCode.OK;
        }));
        // Checked after withLock returns, so this proves the release.
        assertFalse(AppLockFactory.createLockChecker(logs).isLocked());
        return LauncherExitCode.OK;
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }
}
