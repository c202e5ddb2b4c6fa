/*
 * Adds a no-argument lock() that tries to lock the file with AppState.NO_STATE from a WaitFor
 * condition given 15000L, and reports failure as an InitException naming the file's absolute path.
 */
package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.util.Ref;
import com.jetbrains.launcher.util.WaitFor;

import java.io.File;

import org.jetbrains.annotations.NotNull;

class ControlLock extends AppLockImpl {
    @NotNull
    private final String myPath;

    ControlLock(@NotNull File file) {
        super(file);
        // Absolute path is kept only for the error messages below.
        myPath = file.getAbsolutePath();
    }

    public void lock() throws InitException {
        final Ref<Exception> causeRef = new Ref<Exception>();
        try {
            new WaitFor<RuntimeException>(15000L) {
                @Override
                protected boolean condition() {
                    // Each attempt stores its exception, or clears it on success, so the catch
                    // below sees the last attempt's cause.
                    try {
                        ControlLock.this.lock(AppState.NO_STATE);
                        causeRef.setValue(null);
                        return true;
                    }
                    catch (Exception e) {
                        causeRef.setValue(e);
                        return false;
                    }
                }
            };
        }
        catch (Exception e) {
            // When a lock attempt failed, that cause is chained and appended to the message;
            // otherwise the WaitFor exception itself becomes the cause.
            final Exception cause = causeRef.getValue();
            if (cause != null) {
                throw new InitException("Failed to acquire control lock (\"" + myPath + "\"): " + e + ": " + cause, cause);
            }
            else {
                throw new InitException("Failed to acquire control lock (\"" + myPath + "\"): " + e, e);
            }
        }
    }
}
