/*
 * Keeps cleanup work per ProcessContext. Each Destroyer holds actions and child destroyers, and
 * destroyAll tears down the children before running its own actions, newest first. A context gets
 * its Destroyer lazily through DESTROYER_KEY, or as a child of another one through
 * initChildDestroyer. Every instance also registers a JVM shutdown hook that calls destroyAll. The
 * first thread to run destroy is recorded under myLock: later destroy calls then do nothing, and
 * addStep from any other thread runs its action at once and throws.
 */
package com.jetbrains.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Destroyer {
  @NotNull
  private static final ProcessContext.Key<Destroyer> DESTROYER_KEY = new ProcessContext.Key<Destroyer>() {
    @NotNull
    public Destroyer createDefaultValue() {
      return new Destroyer(null);
    }
  };
  @NotNull
  private final ProcessContext myProcessContext;
  @NotNull
  private final List<Destroyer> myChildren;
  @NotNull
  private final List<Runnable> myActions;
  @NotNull
  private final Object myLock;
  @Nullable
  private Thread myDestroyerThread;

  public static void initChildDestroyer(@NotNull Destroyer parentDestroyer) {
    // Replaces the current context's Destroyer, and fails if the parent has already started
    // destroying.
    ProcessContext.get().setValue(DESTROYER_KEY, new Destroyer(parentDestroyer));
  }

  private Destroyer(@Nullable Destroyer parentDestroyer) {
    this.myChildren = new ArrayList<Destroyer>();
    this.myActions = new ArrayList<Runnable>();
    this.myLock = new Object();
    this.myDestroyerThread = null;
    this.myProcessContext = ProcessContext.get();
    if (parentDestroyer != null) {
      synchronized(parentDestroyer.myLock) {
        if (parentDestroyer.myDestroyerThread != null) {
          throw new IllegalStateException("Parent is already destroyed");
        }

        // Inserting at the front destroys children in reverse order of creation.
        parentDestroyer.myChildren.add(0, this);
      }
    }

    Thread shutdownHook = new JLThread("Destroyer") {
      public void run() {
        Destroyer.this.destroyAll();
      }
    };
    Runtime.getRuntime().addShutdownHook(shutdownHook);
    // This step is added first, so it runs last; an exception from removing the hook, such as one
    // thrown during JVM shutdown, is ignored.
    this.addStep(new Runnable() {
      public void run() {
        try {
          Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (Exception ignored) {
        }

      }
    });
  }

  @NotNull
  public static Destroyer get() {
    return ProcessContext.get().getOrCreateValue(DESTROYER_KEY);
  }

  @NotNull
  public DestroyerStep addStep(@NotNull final Runnable action) {
    synchronized(this.myLock) {
      // The destroying thread itself may still add steps while its actions are running.
      if (this.myDestroyerThread != null && !Thread.currentThread().equals(this.myDestroyerThread)) {
        action.run();
        throw new IllegalStateException("Already destroyed");
      }

      this.myActions.add(0, action);
    }

    return new DestroyerStep() {
      // Removes the first element equal to action; it has no effect once the actions have been
      // copied and cleared.
      public void remove() {
        synchronized(Destroyer.this.myLock) {
          Destroyer.this.myActions.remove(action);
        }

      }
    };
  }

  public void destroyAll() {
    for (Destroyer child : this.copyAndClear(this.myChildren, false)) {
      child.destroyAll();
    }

    this.destroy();
  }

  /**
   * Actions run through the ProcessContext captured at construction, not through the caller's
   * context.
   */
  public synchronized void destroy() {
    this.myProcessContext.runInContext(new Runnable() {
      public void run() {
        for (Runnable action : Destroyer.this.copyAndClear(Destroyer.this.myActions, true)) {
          action.run();
        }

      }
    });
  }

  public boolean isDestroying() {
    synchronized(this.myLock) {
      return this.myDestroyerThread != null;
    }
  }

  @NotNull
  private <T> List<T> copyAndClear(@NotNull List<T> list, boolean setDestroyerThread) {
    synchronized(this.myLock) {
      if (setDestroyerThread) {
        if (this.myDestroyerThread != null) {
          return Collections.emptyList();
        }

        this.myDestroyerThread = Thread.currentThread();
      }

      try {
        return new ArrayList<T>(list);
      } finally {
        list.clear();
      }
    }
  }
}
