/*
 * Immutable holder for a shutdown request: the constructor passes the wrapper arguments to
 * BaseContext and stores the suggested exit code, the optional restart state and the soft flag,
 * and the three getters return them unchanged.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ShutdownContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the application is told when it is asked to shut down.
 */
public class ShutdownContextImpl extends BaseContext implements ShutdownContext {
  @NotNull private final AppExitCode mySuggestedExitCode;
  /**
   * Null when no restart state is passed; getRestartState hands back this same map reference,
   * which the constructor stores without copying.
   */
  @Nullable private final Map<String, String> myRestartState;
  private final boolean mySoft;

  public ShutdownContextImpl(@NotNull AppWrapperArguments args,
                             @NotNull AppExitCode suggestedExitCode,
                             @Nullable Map<String, String> restartState,
                             boolean soft) {
    super(args);
    mySuggestedExitCode = suggestedExitCode;
    myRestartState = restartState;
    mySoft = soft;
  }

  @Override
  public boolean isSoft() {
    return mySoft;
  }

  @NotNull
  @Override
  public AppExitCode getSuggestedExitCode() {
    return mySuggestedExitCode;
  }

  @Nullable
  @Override
  public Map<String, String> getRestartState() {
    return myRestartState;
  }
}
