/*
 * A test application facade that runs its own main and then reports itself as running through an
 * anonymous SimpleStatusAwareRunningService; that service holds the state that start, getStatus
 * and shutdown share. main prints its arguments and leaves a background thread looping, so the
 * process has live work after main returns. configure writes the supplied properties to
 * configured.txt in the app home, and the service's stop hook writes the suggested exit code's
 * name to stopped.txt, so a test can read both files afterwards.
 */
package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.ApplicationFacadeAdapter;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.ConfiguringException;
import com.jetbrains.launcher.exceptions.ShutdownException;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.wrappers.SimpleStatusAwareRunningService;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * The application of the wrapper tests: a main class that stays up, and an application facade that
 * records what it is configured with and reports its own status.
 */
public class SampleApplication extends ApplicationFacadeAdapter {
  /**
   * Single instance for the facade's lifetime, so the status set in start is the one getStatus and
   * shutdown later see.
   */
  @NotNull private final SimpleStatusAwareRunningService myService = new SimpleStatusAwareRunningService() {
    @Override
    public void start(@NotNull StartupContext context) {
      // main returns as soon as its thread is started, so "ready" is set right away; with no
      // arguments the printed line is "started with " followed by a trailing space.
      main(new String[0]);
      setRunningStatus("ready");
    }

    @Override
    protected void stop(@NotNull ShutdownContext context) throws ShutdownException {
      // Records the name of the suggested exit code, for example "RESTART", as the whole file
      // text.
      save(context.getAppFiles().getAppHome(), "stopped.txt", context.getSuggestedExitCode().name());
    }
  };

  public static void main(String[] args) {
    System.out.println("started with " + String.join(" ", args));
    // Sleeps in 100 ms steps and ends only when interrupted.
    new Thread(() -> {
      while (true) {
        try {
          Thread.sleep(100);
        }
        catch (InterruptedException e) {
          return;
        }
      }
    }).start();
  }

  /**
   * Turns the checked IOException into an unchecked IllegalStateException, so configure and stop
   * can call it without declaring it.
   */
  private static void save(@NotNull File home, @NotNull String name, @NotNull String text) {
    try {
      FileUtil.saveText(new File(home, name), text);
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void configure(@NotNull ConfiguringContext context) throws ConfiguringException {
    // Copying into a TreeMap sorts the keys, so the file text is the same on every run, for
    // example "{a=1, b=2}".
    save(context.getAppFiles().getAppHome(), "configured.txt", new TreeMap<>(context.getProperties()).toString());
  }

  @Override
  public void start(@NotNull StartupContext context) throws StartupException {
    myService.start(context);
  }

  @NotNull
  @Override
  public StatusDescriptor getStatus(@NotNull StatusContext context) {
    return myService.getStatus(context);
  }

  @NotNull
  @Override
  public AppExitCode shutdown(@NotNull ShutdownContext context) throws ShutdownException {
    return myService.shutdown(context);
  }
}
