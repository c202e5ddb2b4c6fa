/*
 * Declares a launcher extension that supplies the upgrade actions, each backed up, applied and
 * rolled back, for given application files.
 */
package com.jetbrains.launcher.upgrade;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.LauncherExtension;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface UpgradeActionsProvider extends LauncherExtension {

  @NotNull
  List<UpgradeAction> getUpgradeActions(@NotNull AppFiles files);

}
