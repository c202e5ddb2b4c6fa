/*
 * Loads a named ApplicationFacade implementation through a given class loader and forwards every
 * call to it on pooled threads made by ClassLoaderContextFactory around that loader. The
 * constructor loads and instantiates the wrapper on the daemon pool. If either step fails, both
 * pools are shut down before the exception propagates. Service creation, getStatus and shutdown
 * run on the daemon pool, while configure and start run on the non-daemon pool. Each caller blocks
 * until its task ends, and doCall rethrows the task's declared exception unchanged.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ApplicationContext;
import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.ConfiguringException;
import com.jetbrains.launcher.exceptions.ShutdownException;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.launcher.exceptions.StatusException;
import com.jetbrains.launcher.util.ClassLoaderContextFactory;
import com.jetbrains.launcher.util.NamedDaemonThreadFactory;
import com.jetbrains.launcher.util.NamedThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class AppProxy implements ApplicationFacade {

  @NotNull
  private final ExecutorService myDaemonExecutor;
  @NotNull
  private final ExecutorService myNonDaemonExecutor;
  @NotNull
  private final ApplicationFacade myAppWrapper;

  public AppProxy(@NotNull final ClassLoader appClassLoader, @NotNull final String appWrapperClassName)
    throws AppProxyException
  {
    // A cached pool starts a thread only when no idle one is free and reuses idle threads for
    // later calls.
    myDaemonExecutor = Executors.newCachedThreadPool(
      new ClassLoaderContextFactory(appClassLoader, new NamedDaemonThreadFactory("Daemon Proxy"))
    );
    myNonDaemonExecutor = createNonDaemonExecutorService(
      new ClassLoaderContextFactory(appClassLoader, new NamedThreadFactory("Proxy"))
    );

    try {
      // Load application wrapper class
      Class<?> appWrapperClass;
      try {
        appWrapperClass = callDaemon(
          new Callable<Class<?>>() {
            public Class<?> call() throws ClassNotFoundException {
              // Passing true runs the class's static initializers on the pool thread. A failing
              // initializer raises an Error, not ClassNotFoundException, so doCall wraps it in
              // RuntimeException and it escapes this catch.
              return Class.forName(appWrapperClassName, true, appClassLoader);
            }
          },
          ClassNotFoundException.class
        );
      }
      catch (final ClassNotFoundException e) {
        throw new AppProxyException("Application wrapper class is not found: " + appWrapperClassName, e);
      }

      // This is checked before instantiation so that the cast in the factory task below cannot
      // fail.
      if (!ApplicationFacade.class.isAssignableFrom(appWrapperClass)) {
        throw new AppProxyException(
          "Application wrapper class does not implement " +
          '"' + ApplicationFacade.class.getName() + "\" interface: " +
          appWrapperClass.getName()
        );
      }

      // Create application wrapper instance
      try {
        myAppWrapper =
          callDaemon(
            new Callable<ApplicationFacade>() {
              @Override
              public ApplicationFacade call() throws Exception {
                // This needs an accessible no-argument constructor. The catch below takes
                // Exception, so RuntimeExceptions that doCall builds from Errors also end up as
                // AppProxyException.
                return (ApplicationFacade) appWrapperClass.newInstance();
              }
            },
            Exception.class
          );
      }
      catch (final Exception e) {
        throw new AppProxyException("Failed to create application wrapper instance: " + e.getMessage(), e);
      }
    }
    catch (final AppProxyException e) {
      // Without this, the threads of both pools would stay alive after a failed construction,
      // since no caller ever gets a proxy to dispose.
      dispose();
      throw e;
    }
  }

  @NotNull
  private static ExecutorService createNonDaemonExecutorService(@NotNull final ThreadFactory threadFactory) {
    // With zero core threads, a zero keep-alive and a SynchronousQueue, each task is handed to an
    // idle thread or gets a new one. The maximum of Integer.MAX_VALUE keeps submissions from being
    // rejected for capacity, and idle threads end at once.
    return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 0, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);
  }

  @Override
  @NotNull
  public
  ConfiguringService createConfiguringService(@NotNull final ApplicationContext appContext) {
    // Passing RuntimeException.class lets the wrapper's unchecked exceptions reach the caller
    // unchanged. Anything else arrives wrapped in a RuntimeException.
    final ConfiguringService configuringService = callDaemon(
      new Callable<ConfiguringService>() {
        @Override
        public ConfiguringService call() {
          return myAppWrapper.createConfiguringService(appContext);
        }
      },
      RuntimeException.class
    );

    // The returned service only forwards each call, so configuration itself runs on the non-daemon
    // pool.
    return new ConfiguringService() {
      @Override
      public void configure(@NotNull final ConfiguringContext context) throws ConfiguringException {
        callNonDaemon(
          new Callable<Void>() {
            @Override
            public Void call() throws ConfiguringException {
              configuringService.configure(context);
              return null;
            }
          },
          ConfiguringException.class
        );
      }
    };
  }

  @NotNull
  @Override
  public
  RunningService createRunningService(@NotNull final ApplicationContext appContext) {
    final RunningService runningService = callDaemon(
      new Callable<RunningService>() {
        @Override
        public RunningService call() {
          return myAppWrapper.createRunningService(appContext);
        }
      },
      RuntimeException.class
    );

    return new RunningService() {
      @Override
      public void start(@NotNull final StartupContext context) throws StartupException {
        // Startup runs on the non-daemon pool, unlike getStatus and shutdown below, which use the
        // daemon pool.
        callNonDaemon(
          new Callable<Void>() {
            @Override
            public Void call() throws StartupException {
              runningService.start(context);
              return null;
            }
          },
          StartupException.class
        );
      }

      @NotNull
      @Override
      public StatusDescriptor getStatus(@NotNull final StatusContext context) throws StatusException {
        return callDaemon(
          new Callable<StatusDescriptor>() {
            @Override
            public StatusDescriptor call() throws StatusException {
              return runningService.getStatus(context);
            }
          },
          StatusException.class
        );
      }

      @NotNull
      @Override
      public AppExitCode shutdown(@NotNull final ShutdownContext context) throws ShutdownException {
        return callDaemon(
          new Callable<AppExitCode>() {
            @Override
            public AppExitCode call() throws ShutdownException {
              return runningService.shutdown(context);
            }
          },
          ShutdownException.class
        );
      }
    };
  }

  public void dispose() {
    // shutdownNow interrupts running tasks. After this, submit in doCall fails with
    // RejectedExecutionException, so every later proxied call throws.
    myDaemonExecutor.shutdownNow();
    myNonDaemonExecutor.shutdownNow();
  }

  private <T, E extends Throwable> T callDaemon(@NotNull final Callable<T> task, @NotNull final Class<E> exceptionClass)
    throws E
  {
    return doCall(myDaemonExecutor, task, exceptionClass);
  }

  private <T, E extends Throwable> T callNonDaemon(@NotNull final Callable<T> task, @NotNull final Class<E> exceptionClass)
    throws E
  {
    return doCall(myNonDaemonExecutor, task, exceptionClass);
  }

  private static <T, E extends Throwable> T doCall(@NotNull final ExecutorService executor,
                                                   @NotNull final Callable<T> task,
                                                   @NotNull final Class<E> exceptionClass)
    throws E
  {
    try {
      // The calling thread waits in get until the pool thread finishes the task.
      return executor.submit(task).get();
    }
    catch (final InterruptedException e) {
      // An interrupt during the wait becomes an unchecked exception, and the submitted task is not
      // cancelled.
      throw new RuntimeException(e);
    }
    catch (final ExecutionException e) {
      final Throwable executionExceptionCause = e.getCause();
      // For example, a ConfiguringException from configure is rethrown as itself when
      // exceptionClass is ConfiguringException. An IllegalStateException from the same task is
      // instead wrapped, together with its ExecutionException, in a RuntimeException.
      if (exceptionClass.isInstance(executionExceptionCause)) {
        throw exceptionClass.cast(executionExceptionCause);
      }
      else {
        throw new RuntimeException(e);
      }
    }
  }
}
