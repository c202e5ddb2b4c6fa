/*
 * Lock that also reports the launcher's home folder and process id.
 */
package com.jetbrains.launcher.lock;

public interface LauncherAwareAppLock extends AppLock, LauncherAwareAppLockChecker {
}
