package com.jetbrains.launcher.log;

import com.jetbrains.launcher.ProcessContext;

import java.io.PrintStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The streams that console output goes to, kept per process context so that an embedded launcher
 * writes to the streams its host gave it. Unless set, they are System.out and System.err as they
 * are at the moment of writing.
 */
public class Console {
  @NotNull
  private static final ProcessContext.Key<Console> CONSOLE_KEY = new ProcessContext.Key<Console>() {
    @Override
    @NotNull
    public Console createDefaultValue() {
      return new Console();
    }
  };

  /**
   * Volatile because set can run on a different thread from the one writing output.
   */
  @Nullable private volatile PrintStream myOut;
  @Nullable private volatile PrintStream myErr;

  public static void set(@NotNull PrintStream out, @NotNull PrintStream err) {
    Console console = get();
    console.myOut = out;
    console.myErr = err;
  }

  @NotNull
  public static PrintStream getOut() {
    PrintStream out = get().myOut;
    // The fallback reads System.out on each call, so a later System.setOut is still followed.
    return out == null ? System.out : out;
  }

  @NotNull
  public static PrintStream getErr() {
    PrintStream err = get().myErr;
    return err == null ? System.err : err;
  }

  public static void flush() {
    getOut().flush();
    getErr().flush();
  }

  @NotNull
  private static Console get() {
    // The Console for the current process context is created on first use.
    return ProcessContext.get().getOrCreateValue(CONSOLE_KEY);
  }
}
