/*
 * Carries an application exit code with the message of a failed shutdown, so a catcher can read it
 * through getExitCode. The context-taking constructors copy the context's suggested exit code when
 * the exception is built. The other constructors take the code directly.
 */
package com.jetbrains.launcher.exceptions;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.contexts.ShutdownContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShutdownException extends ApplicationFacadeException {
    @NotNull
    private final AppExitCode myExitCode;

    /**
     * Reads the suggested exit code once, here. Later reads of the exception do not consult the
     * context again.
     */
    public ShutdownException(@NotNull ShutdownContext context, @Nullable String message) {
        this(context.getSuggestedExitCode(), message);
    }

    public ShutdownException(@NotNull ShutdownContext context, @Nullable String message, @Nullable Throwable cause) {
        this(context.getSuggestedExitCode(), message, cause);
    }

    public ShutdownException(@NotNull AppExitCode exitCode, @Nullable String message) {
        super(message);
        myExitCode = exitCode;
    }

    public ShutdownException(@NotNull AppExitCode exitCode, @Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
        myExitCode = exitCode;
    }

    @NotNull
    public AppExitCode getExitCode() {
        return myExitCode;
    }
}
