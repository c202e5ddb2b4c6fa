/*
 * Runs a launcher or application process inside a per-process logging context. A launcher run
 * tears the context down in a finally block. An application run only registers the teardown as a
 * Destroyer step, so the context outlives the return.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.log.LoggerContextSelector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Initializer {

  @NotNull
  public static LauncherExitCode runWithContext(@NotNull LauncherProcess launcherProcess) {
    initContext();
    try {
      return launcherProcess.run();
    } finally {
      destroyContext();
    }
  }

  @Nullable
  public static AppExitCode runWithContext(@NotNull final ApplicationProcess appStartProcess) {
    initContext();
    Destroyer.get().addStep(new Runnable() {
      @Override
      public void run() {
        doDestroyContext();
      }
    });
    return appStartProcess.run();
  }

  private static void initContext() {
    LoggerContextSelector.INSTANCE.initLogContext();
  }

  private static void destroyContext() {
    // Destroyer steps run before the context shuts down, so steps that log or mute loggers still
    // find a live context instead of creating a new one.
    Destroyer.get().destroy();

    doDestroyContext();
  }

  private static void doDestroyContext() {
    LoggerContextSelector.INSTANCE.shutdownLoggerContext();
  }

  public interface LauncherProcess {

    @NotNull
    LauncherExitCode run();

  }


  public interface ApplicationProcess {

    @Nullable
    AppExitCode run();

  }
}
