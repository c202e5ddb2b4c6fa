/*
 * Supplies the configuration parsers held in the current ProcessContext. The first getParsers call
 * stores the Java parser followed by the command parser under PARSERS_KEY, and later calls return
 * that stored list.
 */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.AppFixedFilesEx;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.ProcessContext;
import com.jetbrains.launcher.Resource;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class LauncherConfigEx implements LauncherConfig {
  @NotNull
  private static final ProcessContext.Key<List<Parser>> PARSERS_KEY = new ProcessContext.Key<List<Parser>>() {
    @Override
    @NotNull
    public List<Parser> createDefaultValue() {
      return Arrays.asList(
        new LauncherJavaConfigImpl.Parser(),
        new LauncherCmdConfigImpl.Parser()
      );
    }
  };

  @NotNull
  public static List<Parser> getParsers() {
    return ProcessContext.get().getOrCreateValue(PARSERS_KEY);
  }

  /**
   * A parser names its config resource, says whether it applies to an application's files, and
   * turns those files into a configuration.
   */
  public interface Parser {
    @NotNull
    Resource getConfigFile(@NotNull AppFixedFilesEx appFixedFiles);

    boolean isJavaApplication();

    boolean isApplicable(@NotNull AppFixedFilesEx appFixedFiles);

    @NotNull
    LauncherConfigEx parseConfig(@NotNull AppFixedFilesEx appFixedFiles) throws InitException;
  }
}
