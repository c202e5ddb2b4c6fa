/*
 * Thread subclass that starts each thread name with a prefix stored in the current ProcessContext.
 * The prefix defaults to empty, and threads started later see the same prefix through the
 * inheritable context.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

public class JLThread extends Thread {
  @NotNull
  private static final ProcessContext.Key<String> PREFIX_KEY = new ProcessContext.Key<String>() {
    @Override
    @NotNull
    public String createDefaultValue() {
      return "";
    }
  };

  public JLThread(@NotNull final String name) {
    super(getPrefix() + name);
  }

  public JLThread(@NotNull final Runnable target, @NotNull final String name) {
    super(target, getPrefix() + name);
  }

  public static void setPrefix(@NotNull final String prefix) {
    ProcessContext.get().setValue(PREFIX_KEY, prefix);

    final Thread thread = Thread.currentThread();
    // Re-applies the new prefix to the calling thread's name; a name that already starts with it
    // is left unchanged.
    setName(thread, thread.getName()); // update prefix if needed
  }

  public static void setName(@NotNull final Thread thread, @NotNull final String name) {
    final String prefix = getPrefix();
    thread.setName(name.startsWith(prefix) ? name : (prefix + name));
  }

  @NotNull
  public static String getRawName(@NotNull final String name) {
    final String prefix = getPrefix();
    // Strips the prefix only when present, e.g. prefix "A-" turns "A-worker" into "worker"; an
    // empty prefix returns the name unchanged.
    return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
  }

  @NotNull
  private static String getPrefix() {
    return ProcessContext.get().getOrCreateValue(PREFIX_KEY);
  }

  public static void start(@NotNull final String name, final boolean daemon, @NotNull final Runnable target) {
    new JLThread(target, name) {
      {
        setDaemon(daemon);
      }
    }.start();
  }
}
