/*
 * Daemon thread base class that waits until a subclass condition holds and then runs the subclass
 * action, unless canceled first. The constructor registers a Destroyer step that cancels the wait,
 * and run removes that step however it ends.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.DestroyerStep;
import com.jetbrains.launcher.JLThread;

import org.jetbrains.annotations.NotNull;

public abstract class AsyncWaitFor extends JLThread {
  @NotNull private final DestroyerStep myDestroyerStep;
  /**
   * Volatile because cancel can be called from another thread while run polls the flag.
   */
  private volatile boolean myCanceled = false;

  protected AsyncWaitFor(@NotNull String threadName) {
    super(threadName);
    setDaemon(true);

    myDestroyerStep = Destroyer.get().addStep(new Runnable() {
      @Override
      public void run() {
        AsyncWaitFor.this.cancel();
      }
    });
  }

  @Override
  public final void run() {
    try {
      // blocks until canceled or the condition is met
      new WaitFor<RuntimeException>(null) {
        @Override
        protected boolean condition() {
          return AsyncWaitFor.this.myCanceled || AsyncWaitFor.this.condition();
        }
      };
      // Re-checked because the wait also ends on cancel, in which case the action must not run.
      if (!myCanceled) {
        performAction();
      }
    }
    catch (TimeoutException ignore) {
    }
    catch (InterruptedException ignore) {
    }
    finally {
      myDestroyerStep.remove();
    }
  }

  public void cancel() {
    myCanceled = true;
  }

  protected abstract boolean condition();

  protected abstract void performAction();
}
