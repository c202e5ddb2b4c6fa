/*
 * Checked exception raised when an application lock cannot be obtained, with or without an
 * underlying cause.
 */
package com.jetbrains.launcher.lock;

import org.jetbrains.annotations.NotNull;

public class CannotAcquireAppLockException extends Exception {
    public CannotAcquireAppLockException(@NotNull String message) {
        super(message);
    }

    public CannotAcquireAppLockException(@NotNull String message, @NotNull Throwable cause) {
        super(message, cause);
    }
}
