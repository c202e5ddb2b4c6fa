/*
 * Base class for running services that track their own status. The status starts as STARTING, a
 * subclass calls setRunningStatus once it is up, and shutdown switches to SHUTTING_DOWN before
 * delegating to the subclass's stop. Each change swaps in a new StatusDescriptor through a
 * volatile field, so getStatus hands out a complete descriptor without locking.
 */
package com.jetbrains.launcher.wrappers;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.RunningServiceAdapter;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.ShutdownException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimpleStatusAwareRunningService extends RunningServiceAdapter {
    @NotNull
    private volatile StatusDescriptor myStatus = new StatusDescriptor(Status.STARTING, null);

    protected void setRunningStatus() {
        setRunningStatus(null);
    }

    /**
     * The message may be null, and it replaces any message set earlier.
     */
    protected void setRunningStatus(@Nullable String statusMessage) {
        myStatus = new StatusDescriptor(Status.RUNNING, statusMessage);
    }

    @NotNull
    @Override
    public StatusDescriptor getStatus(@NotNull StatusContext context) {
        return myStatus;
    }

    @NotNull
    @Override
    public AppExitCode shutdown(@NotNull ShutdownContext context) throws ShutdownException {
        myStatus = new StatusDescriptor(Status.SHUTTING_DOWN, null); // 'SHUTTING_DOWN' status is reported while stop() runs
        // If stop throws, the ShutdownException propagates, no exit code is returned, and the
        // status stays SHUTTING_DOWN.
        stop(context);
        return context.getSuggestedExitCode();
    }

    protected abstract void stop(@NotNull ShutdownContext context) throws ShutdownException;
}
