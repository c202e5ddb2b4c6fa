package com.jetbrains.launcher.wrappers;

import com.jetbrains.launcher.ConfiguringService;
import com.jetbrains.launcher.contexts.ConfiguringContext;

import org.jetbrains.annotations.NotNull;

/**
 * Should not be used explicitly, created by wrappers
 */
public class MockConfiguringService implements ConfiguringService {
    /**
     * Intentionally empty, so configuring always succeeds and changes nothing.
     */
    @Override
    public void configure(@NotNull ConfiguringContext context) {
        // nothing to configure
    }
}
