/*
 * Routes log4j's repository lookups through the launcher's ProcessContext, so each context keeps
 * its own logger repository, a JetHierarchy with a DEBUG root logger. init installs this singleton
 * as the global selector. initRepository, muteLoggers, shutdownRepository and getLoggerRepository
 * then all act on the current context's repository.
 */
package com.jetbrains.launcher.log;

import com.jetbrains.launcher.ProcessContext;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootLogger;
import org.jetbrains.annotations.NotNull;

public class LoggerRepositorySelector implements RepositorySelector {
  @NotNull
  public static final LoggerRepositorySelector INSTANCE = new LoggerRepositorySelector();

  @NotNull
  private static final ProcessContext.Key<LoggerRepository> LOGGER_REPOSITORY_KEY = new ProcessContext.Key<LoggerRepository>() {
    @Override
    @NotNull
    public LoggerRepository createDefaultValue() {
      return createLoggerRepository();
    }
  };

  @NotNull
  public static LoggerRepository createLoggerRepository() {
    return new JetHierarchy(new RootLogger(Level.DEBUG));
  }

  public static void init() {
    // A null guard leaves the selector replaceable by later setRepositorySelector calls.
    LogManager.setRepositorySelector(INSTANCE, null);
  }

  private LoggerRepositorySelector() {
  }

  public void initRepository() {
    ProcessContext.get().createValue(LOGGER_REPOSITORY_KEY);
  }

  public void muteLoggers() {
    LoggerRepository loggerRepository = getLoggerRepository();
    // When the context holds no repository, muting does nothing.
    if (loggerRepository != null) {
      // The OFF threshold disables every event in this repository without removing appenders.
      loggerRepository.setThreshold(Level.OFF);
    }
  }

  public void shutdownRepository() {
    final LoggerRepository loggerRepository = getLoggerRepository();

    if (loggerRepository != null) {
      loggerRepository.shutdown();
    }
  }

  public LoggerRepository getLoggerRepository() {
    return ProcessContext.get().getValue(LOGGER_REPOSITORY_KEY);
  }
}
