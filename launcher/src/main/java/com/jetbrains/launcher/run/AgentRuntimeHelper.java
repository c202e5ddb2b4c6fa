package com.jetbrains.launcher.run;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.util.LauncherUtil;
import com.jetbrains.launcher.util.RuntimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Cleans up runtime files around a run, covering both the files of the agent that was launched and
 * those of the agent installed now.
 */
public class AgentRuntimeHelper {
  @NotNull private final UpToDateLauncherContext myContext;
  /**
   * Captured at construction, so it still points at the pre-update files after the agent updates
   * itself.
   */
  @NotNull private final AppFiles myOldAppFiles;

  public AgentRuntimeHelper(@NotNull UpToDateLauncherContext context) {
    myContext = context;
    myOldAppFiles = context.getAppFiles();
  }

  /**
   * Agent can fail to shut down gracefully.
   * If so, we don't want runtime files left from previous run interfere with the next one, especially for the new agent.
   */
  public void beforeRun() {
    deleteRuntimeFiles(getRuntimeFiles(myOldAppFiles, false));
  }

  /**
   * We need to consider that the agent might have been updated during the current Launcher session
   */
  public void beforeStop() throws IOException {
    final List<File> oldRuntimeFiles = new ArrayList<File>(getRuntimeFiles(myOldAppFiles, true));
    final AppFilesEx currentAppFiles = myContext.getAppFiles();
    // Files still used by the current agent are kept; only files that belong to the old agent
    // alone are deleted before the exit flag is set.
    oldRuntimeFiles.removeAll(getRuntimeFiles(currentAppFiles, true));
    deleteRuntimeFiles(oldRuntimeFiles);

    RuntimeUtil.setExitFlag(currentAppFiles);
  }

  /**
   * @return true if the agent has exited gracefully
   */
  public boolean afterRun() {
    final AppFilesEx currentAppFiles = myContext.getAppFiles();

    // Either location may hold the flag, depending on whether the agent was updated during the
    // session.
    final boolean hasExitFlag = RuntimeUtil.isExitFlagSet(myOldAppFiles) || RuntimeUtil.isExitFlagSet(currentAppFiles);

    // on some platforms to delete a file means to mark it as deleted, while other processes still may access it.
    // Therefore we should not get surprised when runtime files from the *new* agent are gone at the end of the launcher session.
    // But it shouldn't be a problem in practice as post-run cleanup will normally be done by the new agent at next startup anyway.
    LinkedHashSet<File> runtimeFiles = new LinkedHashSet<File>(getRuntimeFiles(myOldAppFiles, true));
    runtimeFiles.addAll(getRuntimeFiles(currentAppFiles, true));
    deleteRuntimeFiles(runtimeFiles);

    return hasExitFlag;
  }

  @NotNull
  private static List<File> getRuntimeFiles(@NotNull AppFiles appFiles, boolean isGraceful) {
    return RuntimeUtil.getAppRuntimeFiles(appFiles, isGraceful);
  }

  private static void deleteRuntimeFiles(@NotNull Collection<File> runtimeFiles) {
    for (File file : runtimeFiles) {
      LauncherUtil.delete(file, null);
    }
  }
}
