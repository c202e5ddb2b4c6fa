/*
 * Clears an explicitly set Java path by deleting the app's Java hint file, after first copying it
 * beside itself with a .bak suffix. A missing hint file yields ILLEGAL_STATE. An IOException from
 * the copy or the delete is logged and yields ERROR, and success yields OK.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.LauncherUtil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class JavaReset extends BaseJavaSubCommand {
  @NotNull private static final String NAME = "reset";
  @NotNull private final Logger LOG = Logger.getLogger(JavaReset.class);

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
    File javaHintFile = context.getAppFiles().getJavaHintFile();
    // If nothing was set, a reset is reported as an invalid state rather than as a successful
    // no-op.
    if (!javaHintFile.exists()) {
      return LauncherExitCode.ILLEGAL_STATE;
    }

    try {
      // The backup is written first, so the delete is reached only if the copy did not throw; e.g.
      // a hint file at /x/hint is copied to /x/hint.bak.
      LauncherUtil.copy(javaHintFile, new File(javaHintFile.getAbsolutePath() + ".bak"), null);
      LauncherUtil.delete(javaHintFile, null);
      return LauncherExitCode.OK;
    }
    catch (IOException e) {
      ExceptionUtil.logError(LOG, "Failed to reset Java path", e);
      return LauncherExitCode.ERROR;
    }
  }

  @Override
  public void printUsage(@NotNull UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "resets the explicitly set Java path for " + context.getAppConfig().getAppName().getName());
  }
}
