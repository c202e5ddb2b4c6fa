/*
 * Runs a system command that takes the application lock for an action ("start", "stop" or
 * "configure") and holds it until the launcher's destruction begins. doRun maps the action to an
 * AppState and passes an InitAction to AppLockFactory.withLock. It fires myLockReleasedEvent once
 * withLock returns or throws. Inside the lock, doLock registers a destroy step and blocks until
 * that step runs, and the step in turn waits for the lock-released event. For "stop", a background
 * watcher also starts destruction once the app exit flag file is gone, but only after the destroy
 * step has been registered.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.InitAction;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.lock.AppLock;
import com.jetbrains.launcher.lock.AppLockFactory;
import com.jetbrains.launcher.lock.AppState;
import com.jetbrains.launcher.lock.CannotAcquireAppLockException;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.util.AsyncWaitFor;
import com.jetbrains.launcher.util.CollectionUtil;
import com.jetbrains.launcher.util.Event;
import com.jetbrains.launcher.util.RuntimeUtil;

import java.io.File;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Lock extends BaseCommand {
  @NotNull public static final String NAME = "lock";
  @NotNull public static final String STOP_ACTION = "stop";
  @NotNull public static final String START_ACTION = "start";
  @NotNull public static final String CONFIGURE_ACTION = "configure";

  @NotNull private final Logger LOG = Logger.getLogger(Lock.class);

  /**
   * Fired by doLock after its destroy step is added; the shutdown watcher waits on it so
   * destroyAll never runs before that step exists.
   */
  @NotNull private final Event.SimpleEvent myDestroyingStepAddedEvent = new Event.SimpleEvent();
  /**
   * Fired when the destroy step runs; this unblocks doLock so withLock can return and give up the
   * lock.
   */
  @NotNull private final Event.SimpleEvent myDestroyingStartedEvent = new Event.SimpleEvent();
  /**
   * Fired in doRun's finally block after withLock returns or throws; the destroy step waits on it,
   * so destruction does not move past that step while the lock is still held.
   */
  @NotNull private final Event.SimpleEvent myLockReleasedEvent = new Event.SimpleEvent();

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  public String getOrderId() {
    return "z";
  }

  @Override
  @NotNull
  public Command.CommandType getType(@NotNull final Arguments args) {
    return Command.CommandType.SYSTEM_COMMAND;
  }

  @Override
  @NotNull
  protected LoggerMode getLoggerMode(@NotNull final Arguments args) {
    return LoggerMode.LAUNCHER;
  }

  @Override
  @NotNull
  protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
    // The first application argument is the action; with no application arguments getOrNull gives
    // null and the command fails with "Action is not specified".
    String action = CollectionUtil.getOrNull(context.getArguments().getApplicationArguments(), 0);
    if (action == null) {
      throw new InitException("Action is not specified");
    }

    final AppState appState = getAppState(action);
    // Only "stop" starts the shutdown watcher and uses the withLock overload with the 20000 limit.
    final boolean shouldTerminateAnotherInstance = action.equals(STOP_ACTION);
    
    final AppLock appLock = AppLockFactory.createLock(context.getAppFiles());
    InitAction initAction = new InitAction() {
      @NotNull
      @Override
      public LauncherExitCode run() {
        if (shouldTerminateAnotherInstance) {
          // Started before doLock so the watcher is already running while the lock is held.
          startAgentShutdownWatcher(context);
        }
        
        return doLock();
      }
    };
    
    try {
      return shouldTerminateAnotherInstance ?
             AppLockFactory.withLock(appLock, appState, initAction, 20000) :
             AppLockFactory.withLock(appLock, appState, initAction);
    } catch (CannotAcquireAppLockException e) {
      LOG.error(context.getIllegalAppStateErrorText(appState));
      return LauncherExitCode.ILLEGAL_STATE;
    } finally {
      // Runs on success and failure alike, so a destroy step added by doLock is never left waiting
      // on this event.
      myLockReleasedEvent.fire();
    }
  }

  @NotNull
  private LauncherExitCode doLock() {
    // holds the lock until destruction starts; the destroy step then waits for the lock to be released
    Destroyer.get().addStep(new Runnable() {
      @Override
      public void run() {
        myDestroyingStartedEvent.fire();
        myLockReleasedEvent.waitFor();
      }
    });
    myDestroyingStepAddedEvent.fire();
    // Blocks here, with the lock still held, until the destroy step fires
    // myDestroyingStartedEvent.
    myDestroyingStartedEvent.waitFor();
    return LauncherExitCode.OK;
  }
  
  private void startAgentShutdownWatcher(@NotNull final LauncherContextEx context) {
    final File exitFlag = RuntimeUtil.getAppExitFlagFile(context.getAppFiles());
    AsyncWaitFor watcher = new AsyncWaitFor("Agent Shutdown Watcher") {
      @Override
      protected boolean condition() {
        // The condition holds once the exit flag file no longer exists.
        return !exitFlag.exists();
      }

      @Override
      protected void performAction() {
        // Waits until doLock has registered its step, so destroyAll includes the step that waits
        // for the lock release.
        myDestroyingStepAddedEvent.waitFor();
        Destroyer.get().destroyAll();
      }
    };
    watcher.start();
  }

  @NotNull
  private static AppState getAppState(@NotNull final String action) throws InitException {
    // "start" and "stop" both need RUN and "configure" needs CONFIGURE; any other action is
    // rejected with InitException.
    if (action.equals(START_ACTION)) {
      return AppState.RUN;
    }

    if (action.equals(STOP_ACTION)) {
      return AppState.RUN;
    }

    if (action.equals(CONFIGURE_ACTION)) {
      return AppState.CONFIGURE;
    }

    throw new InitException("Invalid action: " + action);
  }

  /**
   * Left empty, so this command prints no usage line.
   */
  @Override
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext context) {
  }
}
