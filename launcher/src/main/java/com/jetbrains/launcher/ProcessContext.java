/*
 * Keeps a per-thread map of typed values, each created on demand from its Key's default. It lives
 * in an inheritable thread-local, so threads started later share their creator's context object.
 * initChildContext gives the current thread its own copy of a parent's map. runInContext swaps in
 * another context for one action and restores the previous one even if the action throws. Writers
 * lock the map, so copies see a consistent snapshot.
 */
package com.jetbrains.launcher;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessContext {
  public interface Key<T> {
    @NotNull
    T createDefaultValue();
  }

  @NotNull
  private static final InheritableThreadLocal<ProcessContext> myProcessContext = new InheritableThreadLocal<ProcessContext>() {
    @Override
    protected ProcessContext initialValue() {
      return new ProcessContext(null);
    }
  };

  @NotNull
  private final ConcurrentMap<Key, Object> myValues;

  private ProcessContext(@Nullable final ProcessContext parentContext) {
    myValues = new ConcurrentHashMap<Key, Object>();

    if (parentContext != null) {
      // Locks the parent map, as its writers do, so it cannot change mid-copy; after this the
      // child map changes independently.
      synchronized (parentContext.myValues) {
        myValues.putAll(parentContext.myValues);
      }
    }
  }

  public static void initChildContext(@NotNull final ProcessContext parentContext) {
    set(new ProcessContext(parentContext));
  }

  @NotNull
  public static ProcessContext get() {
    return myProcessContext.get();
  }

  public void runInContext(@NotNull final Runnable action) {
    final ProcessContext oldProcessContext = get();
    try {
      set(this);
      action.run();
    }
    finally {
      set(oldProcessContext);
    }
  }

  private static void set(@NotNull final ProcessContext context) {
    myProcessContext.set(context);
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public <T> T getOrCreateValue(@NotNull final Key<T> key) {
    T value = getValue(key);
    if (value != null) return value;

    // The second lookup under the lock stops two threads from both creating and storing a default
    // for the same key.
    synchronized (myValues) {
      value = getValue(key);
      if (value == null) {
        value = createValue(key);
      }
    }

    return value;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public <T> T getValue(@NotNull final Key<T> key) {
    return (T)myValues.get(key);
  }

  @NotNull
  public <T> T createValue(@NotNull final Key<T> key) {
    final T value;
    synchronized (myValues) {
      value = key.createDefaultValue();
      myValues.put(key, value);
    }

    return value;
  }

  public <T> void setValue(@NotNull final Key<T> key, @NotNull final T value) {
    synchronized (myValues) {
      //noinspection unchecked
      myValues.put(key, value);
    }
  }

  public void clear() {
    synchronized (myValues) {
      myValues.clear();
    }
  }

  public <T> void removeValue(@NotNull final Key<T> key) {
    synchronized (myValues) {
      myValues.remove(key);
    }
  }
}
