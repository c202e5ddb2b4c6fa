package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.exceptions.ConfiguringException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Context passed to {@link com.jetbrains.launcher.ConfiguringService#configure(ConfiguringContext)}
 * method. Provides access to application properties.
 */
public interface ConfiguringContext extends ApplicationContext {

  /** Returns all application system properties. */
  @NotNull
  Map<String, String> getProperties() throws ConfiguringException;

  /**
   * Returns application system properties.
   *
   * @param onlyExported if <code>true</code> only the exported properties are returned
   */
  @NotNull
  Map<String, String> getProperties(boolean onlyExported) throws ConfiguringException;
}
