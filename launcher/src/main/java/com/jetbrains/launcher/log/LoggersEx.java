package com.jetbrains.launcher.log;

import com.jetbrains.launcher.ProcessContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The logger mode and the log4j configuration properties of the current process context, as
 * {@link LogInitializer} set them.
 */
public class LoggersEx {
  /**
   * Each process context gets its own instance, created on first access.
   */
  @NotNull
  private static final ProcessContext.Key<LoggersEx> LOGGERS_KEY = new ProcessContext.Key<LoggersEx>() {
    @Override
    @NotNull
    public LoggersEx createDefaultValue() {
      return new LoggersEx();
    }
  };

  /**
   * The fields are volatile so that a write from one thread is seen by other threads reading
   * without a lock.
   */
  @Nullable private volatile LoggerMode myLoggerMode;
  @NotNull private volatile Map<String, String> myLogProperties = Collections.emptyMap();
  private volatile boolean myInitialized;

  public static void init(@NotNull LoggerMode mode, @NotNull Map<String, String> logProperties) {
    LoggersEx loggers = get();
    loggers.myLoggerMode = mode;
    // The map is copied, so later changes to the caller's map are not seen here. The copy is
    // read-only, so reinit copies it again before editing. Null values are kept.
    loggers.myLogProperties = Collections.unmodifiableMap(new HashMap<String, String>(logProperties));
  }

  /** Throws IllegalStateException before {@link #init}. */
  @NotNull
  public static LoggerMode getLoggerMode() {
    LoggerMode mode = get().myLoggerMode;
    if (mode == null) throw new IllegalStateException("Logging is not initialized");
    return mode;
  }

  @NotNull
  public static Map<String, String> getLogProperties() {
    return get().myLogProperties;
  }

  /** True once logging has been set up in this process context. */
  public static boolean isInitialized() {
    return get().myInitialized;
  }

  /**
   * Nothing in this class resets the flag to false.
   */
  public static void setInitialized() {
    get().myInitialized = true;
  }

  @NotNull
  private static LoggersEx get() {
    return ProcessContext.get().getOrCreateValue(LOGGERS_KEY);
  }
}
