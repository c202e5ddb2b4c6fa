/*
 * Wraps a launcher context and replaces it with a freshly built one whenever the inner context
 * reports itself obsolete. Each delegating getter goes through getContext. That method rebuilds
 * the inner context, then reinitializes logging to the new logs folder and tells the registered
 * listeners, unless the launcher is being destroyed. The wrapper itself never reports obsolete.
 */
package com.jetbrains.launcher.run;

import com.jetbrains.launcher.AppConfigFilesEx;
import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherContextFactory;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.configs.LauncherConfig;
import com.jetbrains.launcher.lock.AppState;
import com.jetbrains.launcher.log.LogInitializer;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpToDateLauncherContext implements LauncherContextEx {

  @NotNull
  private final Logger LOG = Logger.getLogger(UpToDateLauncherContext.class);

  @NotNull
  private final List<LauncherContextListener> myListeners = new ArrayList<>();
  /**
   * Swapped only by getContext; withArguments reads this field directly, without the refresh.
   */
  @NotNull
  private LauncherContextEx myContext;

  public UpToDateLauncherContext(@NotNull LauncherContextEx context) {
    this.myContext = context;
  }

  @NotNull
  @Override
  public Arguments getArguments() {
    return getContext().getArguments();
  }

  @NotNull
  @Override
  public AppConfig getAppConfig() {
    return getContext().getAppConfig();
  }

  @NotNull
  @Override
  public AppFilesEx getAppFiles() {
    return getContext().getAppFiles();
  }

  @NotNull
  @Override
  public AppConfigFilesEx getAppConfigFiles() {
    return getContext().getAppConfigFiles();
  }

  @NotNull
  @Override
  public LauncherConfig getLauncherConfig() {
    return getContext().getLauncherConfig();
  }

  @NotNull
  @Override
  public AgentStartFacade createAgentFacade() {
    return getContext().createAgentFacade();
  }

  @Nullable
  @Override
  public AppState getAppState() throws InitException {
    return getContext().getAppState();
  }

  @NotNull
  @Override
  public StatusDescriptor getStatus(boolean isUserAction) throws InitException {
    return getContext().getStatus(isUserAction);
  }

  @NotNull
  @Override
  public String getIllegalAppStateErrorText(@NotNull AppState requestedState) {
    return getContext().getIllegalAppStateErrorText(requestedState);
  }

  /**
   * Obsolescence is handled inside getContext, so callers never need to replace this wrapper.
   */
  @Override
  public boolean isObsolete() {
    return false;
  }

  @NotNull
  @Override
  public UpToDateLauncherContext withArguments(@NotNull Arguments args) {
    // The new wrapper starts with no listeners; those added to this one are not carried over.
    return new UpToDateLauncherContext(myContext.withArguments(args));
  }

  public void addListener(@NotNull LauncherContextListener listener) {
    myListeners.add(listener);
  }

  @NotNull
  private LauncherContextEx getContext() {
    if (myContext.isObsolete()) {
      LOG.debug(myContext.getAppConfig().getAppName().getCapitalizedName() + " config files were changed, reinitializing...");
      try {
        AppConfigFilesEx files = myContext.getAppConfigFiles();
        // The hash is read before the pause and handed to the factory together with the files.
        int configHash = files.getAppConfigHash();
        ThreadUtil.sleep(2000L); // delay reading the changed config files
        myContext = LauncherContextFactory.createContext(myContext, files, configHash);

        // While the launcher is shutting down, the new context is kept but logging and listeners
        // are left untouched.
        if (!Destroyer.get().isDestroying()) {
          LogInitializer.reinit(myContext.getAppFiles().getLauncherLogsFolder());
          notifyListeners();
        }
      }
      catch (Exception e) {
        ExceptionUtil.logError(LOG, "Failed to reinitialize " + myContext.getAppConfig().getAppName().getName(), e);
      }
    }

    return myContext;
  }

  private void notifyListeners() throws InitException {
    // Iterating over a copy lets a listener add listeners during the callback without a
    // ConcurrentModificationException.
    for (LauncherContextListener listener : new ArrayList<>(myListeners)) {
      listener.launcherContextChanged(myContext);
    }
  }
}
