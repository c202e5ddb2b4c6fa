/*
 * Lock checker that also reports the launcher home folder and PID; either may be null.
 */
package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.InitException;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public interface LauncherAwareAppLockChecker extends AppLockChecker {
    @Nullable
    File getLauncherHome() throws InitException;

    @Nullable
    Integer getLauncherPid() throws InitException;
}
