/*
 * Tees the process-wide standard streams. init replaces System.out and System.err with
 * autoflushing PrintStreams over StreamRepeaters that wrap the previous streams. Listeners are
 * then attached to or detached from either repeater, chosen by the stderr flag. init must come
 * first; before it, adding or removing a listener throws IllegalStateException.
 */
package com.jetbrains.launcher.util;

import java.io.OutputStream;
import java.io.PrintStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Once initialized, what the process writes to System.out and System.err still goes there and is
 * also repeated to every attached listener.
 */
public class ConsoleProxy {
  @Nullable private static StreamRepeater ourOut;
  @Nullable private static StreamRepeater ourErr;

  public static synchronized void init() {
    // A second call does nothing; otherwise new repeaters would wrap the already replaced streams,
    // stacking one proxy on another.
    if (ourOut != null) return;
    ourOut = new StreamRepeater(System.out);
    ourErr = new StreamRepeater(System.err);
    // true turns on autoflush, so each println reaches the console and the listeners at once.
    System.setOut(new PrintStream(ourOut, true));
    System.setErr(new PrintStream(ourErr, true));
  }

  public static void addListener(boolean stderr, @NotNull OutputStream stream) {
    getRepeater(stderr).addRepeatingStream(stream);
  }

  public static void removeListener(boolean stderr, @NotNull OutputStream stream) {
    getRepeater(stderr).removeRepeatingStream(stream);
  }

  @NotNull
  private static synchronized StreamRepeater getRepeater(boolean stderr) {
    StreamRepeater repeater = stderr ? ourErr : ourOut;
    if (repeater == null) throw new IllegalStateException("ConsoleProxy is not initialized");
    return repeater;
  }
}
