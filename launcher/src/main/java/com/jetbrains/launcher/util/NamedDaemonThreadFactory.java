/*
 * Produces the same prefixed, numbered JLThread as the parent factory, but marks it daemon so
 * these threads do not keep the JVM alive.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.JLThread;

import org.jetbrains.annotations.NotNull;

public class NamedDaemonThreadFactory extends NamedThreadFactory {
    public NamedDaemonThreadFactory(@NotNull String namePrefix) {
        super(namePrefix);
    }

    @NotNull
    @Override
    public JLThread newThread(@NotNull Runnable r) {
        JLThread thread = super.newThread(r);
        thread.setDaemon(true);
        return thread;
    }
}
