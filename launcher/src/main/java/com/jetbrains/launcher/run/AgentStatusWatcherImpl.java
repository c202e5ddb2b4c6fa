/*
 * Watches the agent's status by creating a facade on each check and, once it reports RUNNING,
 * records that the agent ran and optionally prints the service-started marker to the console.
 */
package com.jetbrains.launcher.run;

import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.constants.WinServiceConfigConstants;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.util.AsyncWaitFor;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgentStatusWatcherImpl extends AsyncWaitFor implements AgentStatusWatcher {

  @NotNull private final Logger LOG = Logger.getLogger(AgentStatusWatcherImpl.class);

  @NotNull private final UpToDateLauncherContext myContext;

  private final boolean myMustLogMarker;

  /**
   * volatile so a write from another thread is visible to wasRunning() callers.
   */
  private volatile boolean myWasRunning = false;

  public AgentStatusWatcherImpl(@NotNull UpToDateLauncherContext context, boolean mustLogMarker) {
    super(context.getAppConfig().getAppName().getCapitalizedName() + " Status Watcher");
    myContext = context;
    myMustLogMarker = mustLogMarker;
    // Watching begins in the constructor; AgentRunner cancels each watcher after its run.
    start();
  }

  @Override
  protected boolean condition() {
    // Creates a new facade for each check rather than holding one.
    StatusDescriptor status = myContext.createAgentFacade().getStatus();
    return status.is(Status.RUNNING);
  }

  @Override
  protected void performAction() {
    myWasRunning = true;
    
    if (myMustLogMarker) {
      // marker printed to console when started as a service
      ConsoleLogger.system(WinServiceConfigConstants.STARTED_MARKER);
      LOG.debug("Service started status marker printed to console");
    }
  }

  @Override
  public boolean wasRunning() {
    return myWasRunning;
  }
}
