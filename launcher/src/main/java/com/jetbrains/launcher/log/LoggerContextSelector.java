/*
 * A log4j ContextSelector that serves one LoggerContext per ProcessContext and ignores the caller
 * class, class loader and config location. The context is stored under a ProcessContext key and
 * created on demand with a console-only DEBUG configuration. initLogContext creates it eagerly and
 * muteLoggers turns all levels off. shutdownLoggerContext stops the context and drops it, so the
 * next request builds a fresh one.
 */
package com.jetbrains.launcher.log;

import com.jetbrains.launcher.ProcessContext;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.selector.ContextSelector;
import org.jetbrains.annotations.NotNull;

public class LoggerContextSelector implements ContextSelector {

    @NotNull
    public static final LoggerContextSelector INSTANCE = new LoggerContextSelector();

    @NotNull
    private static final ProcessContext.Key<LoggerContext> LOGGER_CONTEXT_KEY = new ProcessContext.Key<LoggerContext>() {
        @Override
        @NotNull
        public LoggerContext createDefaultValue() {
            return createLogContext();
        }
    };

    @NotNull
    public static LoggerContext createLogContext() {
        // Each call builds a new, independent context; it is used both for the per-process context
        // here and for LogInitializer's copy.
        LoggerContext loggerContext = new LoggerContext("Default");
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();

        // The plugin package is scanned so that the "LauncherConsole" appender type can be
        // resolved for the "Stdout" appender.
        builder.setPackages("com.jetbrains.launcher.util.log4j");
        builder.add(builder.newAppender("Stdout", "LauncherConsole"))
                .add(builder.newRootLogger(Level.DEBUG)
                        .add(builder.newAppenderRef("Stdout")));

        Configuration cfg = builder.build();
        loggerContext.setConfiguration(cfg);

        return loggerContext;
    }

    public void initLogContext() {
        // Called at the start of each Initializer run, before the process does any logging.
        ProcessContext.get().createValue(LOGGER_CONTEXT_KEY);
    }

    public void muteLoggers() {
        LoggerContext loggerContext = getContext();
        // Setting all levels on the root logger's name turns off the root and every descendant
        // logger.
        Configurator.setAllLevels(loggerContext.getRootLogger().getName(), Level.OFF);
    }

    public void shutdownLoggerContext() {
        LoggerContext loggerContext = getContext();
        loggerContext.stop();
        // The context is removed after it stops; removeContext drops it only if it is still the
        // stored one.
        removeContext(loggerContext);
    }

    @Override
    public LoggerContext getContext(String fqcn, ClassLoader loader, boolean currentContext) {
        return getContext();
    }

    @Override
    public LoggerContext getContext(String fqcn, ClassLoader loader, boolean currentContext, URI configLocation) {
        return getContext();
    }

    private LoggerContext getContext() {
        return ProcessContext.get().getOrCreateValue(LOGGER_CONTEXT_KEY);
    }

    @Override
    public List<LoggerContext> getLoggerContexts() {
        // Uses getValue so that listing never creates a context; the list is empty when none
        // exists.
        LoggerContext context = ProcessContext.get().getValue(LOGGER_CONTEXT_KEY);
        return context != null ? Collections.singletonList(context) : Collections.<LoggerContext>emptyList();
    }

    @Override
    public void removeContext(LoggerContext context) {
        // If nothing is stored, getContext creates a new context here; the passed context then
        // doesn't match and nothing is removed.
        LoggerContext currentContext = getContext();
        if (context == currentContext) {
            ProcessContext.get().removeValue(LOGGER_CONTEXT_KEY);
        }
    }
}
