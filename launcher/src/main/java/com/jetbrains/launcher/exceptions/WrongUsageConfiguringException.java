/*
 * Signals a bad startup parameter, carries no message, and always reports the WRONG_USAGE launcher
 * exit code.
 */
package com.jetbrains.launcher.exceptions;

import com.jetbrains.launcher.LauncherExitCode;

import org.jetbrains.annotations.NotNull;

/**
 * Exception to throw on incorrect startup parameter
 */
public class WrongUsageConfiguringException extends ConfiguringException {
    public WrongUsageConfiguringException() {
        super(null);
    }

    @NotNull
    @Override
    public LauncherExitCode getExitCode() {
        return LauncherExitCode.WRONG_USAGE;
    }
}
