/*
 * Lifecycle states recorded in a lock, each paired with the status shown to users and a one-byte
 * code for storage or transfer.
 */
package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.Static;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum AppState {
    RUN(new StatusDescriptor(Status.RUNNING, null)),
    CONFIGURE(new StatusDescriptor(Status.CONFIGURING, null)),
    NO_STATE(new StatusDescriptor(Status.ERROR, null));

    @Static
    @NotNull
    private final StatusDescriptor myStatus;

    AppState(@NotNull StatusDescriptor status) {
        myStatus = status;
    }

    public byte getCode() {
        // Codes are ordinal plus one: RUN is 1, CONFIGURE is 2, NO_STATE is 3, so 0 never matches
        // a state and reordering the constants changes every code.
        return (byte) (ordinal() + 1);
    }

    public boolean isRunState() {
        return this == RUN;
    }

    @NotNull
    public StatusDescriptor getStatus() {
        return myStatus;
    }

    @NotNull
    public String getIllegalAppStateErrorText(@NotNull AppState requestedState, @NotNull AppName appName) {
        String message;
        if (requestedState == this) {
            message = appName.getCapitalizedName() + " is already " + myStatus.getStatus().getText();
        } else {
            message = "Cannot " + requestedState.name().toLowerCase() + " " + appName.getCapitalizedName() +
                      " while it is " + myStatus.getStatus().getText();
        }
        return message;
    }

    @Nullable
    public static AppState findByCode(byte code) throws IOException {
        for (AppState appState : values()) {
            if (appState.getCode() == code) {
                return appState;
            }
        }
        throw new IOException("Unknown state code: " + code);
    }
}
