package com.jetbrains.launcher.contexts;

/** Context passed to {@link com.jetbrains.launcher.RunningService#getStatus(StatusContext)} method. */
public interface StatusContext extends CommonContext {}
