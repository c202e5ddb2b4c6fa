/*
 * Wraps another ThreadFactory so that each thread it creates gets the given class loader as its
 * context class loader before being returned.
 */
package com.jetbrains.launcher.util;

import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;

public class ClassLoaderContextFactory implements ThreadFactory {

  @NotNull
  private final ClassLoader myClassLoader;

  @NotNull
  private final ThreadFactory myBaseFactory;


  public ClassLoaderContextFactory(@NotNull ClassLoader classLoader, @NotNull ThreadFactory baseFactory) {
    myBaseFactory = baseFactory;
    myClassLoader = classLoader;
  }

  @Override
  public Thread newThread(@NotNull Runnable r) {
    Thread thread = myBaseFactory.newThread(r);
    thread.setContextClassLoader(myClassLoader);
    return thread;
  }
}
