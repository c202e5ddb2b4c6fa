/*
 * Joins an in-process EmbeddedAppLock and a FileAppLock on the same file into one
 * CompositeAppLock, keeping typed references so both can be moved to a new file together.
 */
package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.ThrowableRunnable;

import java.io.File;

import org.jetbrains.annotations.NotNull;

class AppLockImpl extends CompositeAppLock implements UpdatableAppLock<File> {
    @NotNull
    private final EmbeddedAppLock myEmbeddedAppLock;

    @NotNull
    private final FileAppLock myFileAppLock;

    AppLockImpl(@NotNull File file) {
        this(new EmbeddedAppLock(file),
             new FileAppLock(file));
    }

    private AppLockImpl(@NotNull EmbeddedAppLock embeddedAppLock,
                        @NotNull FileAppLock fileAppLock) {
        super(embeddedAppLock, fileAppLock);
        myEmbeddedAppLock = embeddedAppLock;
        myFileAppLock = fileAppLock;
    }

    @Override
    public void updateLock(@NotNull final File newFile,
                           @NotNull final ThrowableRunnable<InitException> innerAction) throws InitException {
        // The moves are nested: the embedded lock moves first, the file lock moves inside its
        // inner action, and the caller's action runs innermost, so a failure deeper in the chain
        // propagates out through the embedded update.
        myEmbeddedAppLock.updateLock(newFile, new ThrowableRunnable<InitException>() {
            @Override
            public void run() throws InitException {
                myFileAppLock.updateLock(newFile, innerAction);
            }
        });
    }
}
