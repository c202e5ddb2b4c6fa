/*
 * Pairs a plugin's context with its class loader and finds that plugin's implementations of a
 * launcher extension type through the service-provider mechanism.
 */
package com.jetbrains.launcher.plugins;

import com.jetbrains.launcher.LauncherExtension;
import com.jetbrains.launcher.Static;

import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;

public final class Plugin {
  @Static
  @NotNull
  private final PluginContext myContext;

  @NotNull
  private final ClassLoader myClassLoader;

  public Plugin(@NotNull PluginContext context, @NotNull ClassLoader classLoader) {
    myContext = context;
    myClassLoader = classLoader;
  }

  @NotNull
  public PluginContext getContext() {
    return myContext;
  }

  @NotNull
  public <T extends LauncherExtension> Iterable<T> loadExtensions(@NotNull final Class<T> extensionClass) {
    // Each call returns a new lazy ServiceLoader, so providers are instantiated anew on every
    // call.
    return ServiceLoader.load(extensionClass, myClassLoader);
  }
}
