/*
 * Groups the print, set and reset subcommands under the "java" command. The command is hidden in
 * embedded mode. It counts as a user command only when the arguments mark a Java application, and
 * as a dev command otherwise.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;

import org.jetbrains.annotations.NotNull;

public class Java extends BaseCompositeCommand {
  @NotNull
  public static final String NAME = "java";

  public Java() {
    super(new JavaPrint(), new JavaSet(), new JavaReset());
  }

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getOrderId() {
    return "k";
  }

  @NotNull
  @Override
  public CommandType getType(@NotNull Arguments args) {
    return args.isJavaApplication() ? CommandType.USER_COMMAND : CommandType.DEV_COMMAND;
  }

  @Override
  public boolean isAvailable(@NotNull Arguments args) {
    return !args.isEmbeddedMode();
  }

  @NotNull
  @Override
  protected String getUsageDescription(@NotNull LauncherContext context) {
    // For a dev command the text names the launcher, e.g. "manages the path to the Java for <app>
    // launcher, " followed by the composite usage text.
    String nameSuffix = getType(context.getArguments()) == CommandType.DEV_COMMAND ?
                        " launcher" :
                        "";
    return "manages the path to the Java for " + context.getAppConfig().getAppName().getName() + nameSuffix +
           ", " + getComplexCommandUsageText();
  }
}
