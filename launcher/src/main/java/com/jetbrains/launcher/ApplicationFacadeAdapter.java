package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ApplicationContext;

import org.jetbrains.annotations.NotNull;

/**
 * The adapter for App Facade.
 *
 * It acts as its own configuring and running service: both
 * {@link #createConfiguringService(ApplicationContext)} and
 * {@link #createRunningService(ApplicationContext)} return this instance.
 */
@Deprecated
public abstract class ApplicationFacadeAdapter implements ApplicationFacade, ConfiguringService, RunningService {
    /**
     * The context is ignored, so every call returns this same instance, sharing state across
     * callers.
     */
    @NotNull
    @Override
    public ConfiguringService createConfiguringService(@NotNull ApplicationContext context) {
        return this;
    }

    /**
     * As with the configuring service, the context is ignored and this instance is returned.
     */
    @NotNull
    @Override
    public RunningService createRunningService(@NotNull ApplicationContext context) {
        return this;
    }
}
