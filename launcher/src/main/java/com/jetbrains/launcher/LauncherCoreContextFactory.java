/*
 * Builds the launcher's core state from an application home directory in two steps:
 * createCoreArguments wraps the home in fixed-file lookups and records whether it is a Java
 * application, then createCoreContext picks a configuration parser for those files and pairs the
 * parsed config with the arguments. Both steps walk LauncherConfigEx.getParsers() in its given
 * order.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.configs.LauncherConfig;
import com.jetbrains.launcher.configs.LauncherConfigEx;
import com.jetbrains.launcher.util.StringUtil;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LauncherCoreContextFactory {

  @NotNull
  public static CoreArguments createCoreArguments(@NotNull File appHome) {
    AppFixedFilesEx appFixedFiles = new AppFixedFilesImpl(appHome);
    return new CoreArguments(appFixedFiles, isJavaApplication(appFixedFiles));
  }

  /**
   * True when at least one parser that reports a Java application also applies to these files; an
   * empty parser list gives false.
   */
  private static boolean isJavaApplication(@NotNull AppFixedFilesEx appFixedFiles) {
    for (LauncherConfigEx.Parser configParser : LauncherConfigEx.getParsers()) {
      if (configParser.isJavaApplication() && configParser.isApplicable(appFixedFiles)) return true;
    }
    return false;
  }

  @NotNull
  public static LauncherCoreContext createCoreContext(@NotNull CoreArguments args) throws InitException {
    return createCoreContext(args, createLauncherConfig(args));
  }

  @NotNull
  private static LauncherCoreContext createCoreContext(@NotNull CoreArguments args, @NotNull LauncherConfig launcherConfig) {
    return new LauncherCoreContextImpl(args, launcherConfig);
  }

  @NotNull
  private static LauncherConfig createLauncherConfig(@NotNull CoreArguments args) throws InitException {
    AppFixedFilesEx appFixedFiles = args.getAppFixedFiles();
    List<LauncherConfigEx.Parser> configParsers = LauncherConfigEx.getParsers();
    // The first applicable parser in list order wins, and later parsers are never consulted even
    // if they would also apply.
    for (LauncherConfigEx.Parser configParser : configParsers) {
      if (configParser.isApplicable(appFixedFiles)) return configParser.parseConfig(appFixedFiles);
    }
    // No parser applied, so the message lists each parser's config file URL separated by ", ",
    // with the prefix inserted at position 0 only after the loop.
    StringBuilder sb = new StringBuilder();
    for (LauncherConfigEx.Parser configParser : configParsers) {
      StringUtil.append(sb, ", ", configParser.getConfigFile(appFixedFiles).getURL().toExternalForm());
    }
    sb.insert(0, "None of the following launcher configuration files found: ");
    throw new InitException(sb.toString());
  }
}
