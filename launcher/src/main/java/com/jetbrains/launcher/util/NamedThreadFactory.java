/*
 * Creates non-daemon JLThreads named by a fixed prefix plus a running number, and plugs into
 * executors through ThreadFactory.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.JLThread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class NamedThreadFactory implements ThreadFactory {
    @NotNull
    private final AtomicInteger myCounter = new AtomicInteger(1);
    @NotNull
    private final String myNamePrefix;

    public NamedThreadFactory(@NotNull String namePrefix) {
        myNamePrefix = namePrefix;
    }

    @NotNull
    @Override
    public JLThread newThread(@NotNull Runnable r) {
        // The counter starts at 1 and increments atomically, so concurrent calls get distinct
        // names such as "Worker 1" and "Worker 2".
        JLThread thread = new JLThread(r, myNamePrefix + " " + myCounter.getAndIncrement());
        thread.setDaemon(false);
        return thread;
    }
}
