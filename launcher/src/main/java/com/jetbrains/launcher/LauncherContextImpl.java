package com.jetbrains.launcher;

import com.jetbrains.launcher.configs.AgentFacadeFactory;
import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.configs.LauncherCmdConfig;
import com.jetbrains.launcher.configs.LauncherConfig;
import com.jetbrains.launcher.configs.LauncherJavaConfig;
import com.jetbrains.launcher.lock.AppLockFactory;
import com.jetbrains.launcher.lock.AppState;
import com.jetbrains.launcher.run.AgentStartFacade;
import com.jetbrains.launcher.run.CmdAgent;
import com.jetbrains.launcher.run.JavaAgent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context a command runs with: its arguments, the launcher and application configuration and
 * the application files, as they were when the context was made.
 */
public class LauncherContextImpl implements LauncherContextEx {
  @NotNull private final Arguments myArgs;
  @NotNull private final LauncherConfig myLauncherConfig;
  @NotNull private final AppConfig myAppConfig;
  @NotNull private final AppFilesEx myAppFiles;
  /**
   * The configuration-files hash at the time this context was made. isObsolete compares the
   * current hash against it.
   */
  private final int myAppConfigHash;

  public LauncherContextImpl(@NotNull Arguments args,
                             @NotNull LauncherConfig launcherConfig,
                             @NotNull AppConfig appConfig,
                             @NotNull AppFilesEx appFiles,
                             int appConfigHash) {
    myArgs = args;
    myLauncherConfig = launcherConfig;
    myAppConfig = appConfig;
    myAppFiles = appFiles;
    myAppConfigHash = appConfigHash;
  }

  @NotNull
  @Override
  public Arguments getArguments() {
    return myArgs;
  }

  @NotNull
  @Override
  public LauncherConfig getLauncherConfig() {
    return myLauncherConfig;
  }

  @NotNull
  @Override
  public AppConfig getAppConfig() {
    return myAppConfig;
  }

  @NotNull
  @Override
  public AppFilesEx getAppFiles() {
    return myAppFiles;
  }

  @NotNull
  @Override
  public AppConfigFilesEx getAppConfigFiles() {
    // The same object serves here, since the application files also provide the configuration
    // files.
    return myAppFiles;
  }

  /** A Java agent for the Java configuration, a command agent for the command one. */
  @NotNull
  @Override
  public AgentStartFacade createAgentFacade() {
    // The launcher configuration decides which factory method runs, so exactly one agent kind is
    // made.
    return myLauncherConfig.createAgentFacade(new AgentFacadeFactory<AgentStartFacade>() {
      @NotNull
      @Override
      public AgentStartFacade createCmdAgent(@NotNull LauncherCmdConfig cmdConfig) {
        return new CmdAgent(cmdConfig, myAppConfig, myAppFiles);
      }

      @NotNull
      @Override
      public AgentStartFacade createJavaAgent(@NotNull LauncherJavaConfig javaConfig) {
        return new JavaAgent(javaConfig, myAppConfig, myAppFiles);
      }
    });
  }

  /** The state in which a launcher holds the application lock, or null when none does. */
  @Nullable
  @Override
  public AppState getAppState() throws InitException {
    // A new lock checker is made on each call, so the state is read fresh every time.
    return AppLockFactory.createLockChecker(this).getState();
  }

  /**
   * Only a running launcher has an application to ask; otherwise the lock state tells the status.
   */
  @NotNull
  @Override
  public StatusDescriptor getStatus(boolean isUserAction) throws InitException {
    AppState state = getAppState();
    // No lock holder gives ERROR, not a stopped status.
    if (state == null) return StatusDescriptor.ERROR;
    // In a run state the agent is asked, since the lock alone cannot tell whether the application
    // answers.
    return state.isRunState() ? createAgentFacade().getStatus(isUserAction) : state.getStatus();
  }

  @NotNull
  @Override
  public String getIllegalAppStateErrorText(@NotNull AppState requestedState) {
    AppState actualState;
    // A failed lock check is treated as an unknown state and gives the generic text. The state
    // name is lower-cased, so a state named STOP reads "Cannot stop ...".
    try {
      actualState = getAppState();
    }
    catch (InitException e) {
      actualState = null;
    }
    AppName appName = myAppConfig.getAppName();
    return actualState != null ? actualState.getIllegalAppStateErrorText(requestedState, appName)
                               : "Cannot " + requestedState.name().toLowerCase() + " " + appName.getCapitalizedName() +
                                 ": another launcher process holds its lock";
  }

  /** True once the configuration files have changed since this context was made. */
  @Override
  public boolean isObsolete() {
    return myAppFiles.getAppConfigHash() != myAppConfigHash;
  }

  @NotNull
  @Override
  public LauncherContextEx withArguments(@NotNull Arguments arguments) {
    // The hash is kept, so the new context turns obsolete exactly when this one does.
    return new LauncherContextImpl(arguments, myLauncherConfig, myAppConfig, myAppFiles, myAppConfigHash);
  }
}
