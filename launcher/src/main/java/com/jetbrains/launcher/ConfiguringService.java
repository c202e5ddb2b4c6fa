package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.exceptions.ConfiguringException;

import org.jetbrains.annotations.NotNull;

/** Configuring service contract. */
public interface ConfiguringService {

  /** Configures the application using the given context. */
  void configure(@NotNull ConfiguringContext context) throws ConfiguringException;
}
