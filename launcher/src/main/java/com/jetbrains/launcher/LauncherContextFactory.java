package com.jetbrains.launcher;

import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.configs.AppConfigImpl;
import com.jetbrains.launcher.configs.AppConfigProvider;
import com.jetbrains.launcher.ep.Commands;
import com.jetbrains.launcher.plugins.PluginManager;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the parsed arguments, the application files and configuration, and the launcher context
 * that commands run with.
 */
public class LauncherContextFactory {

  @NotNull
  public static Arguments createArguments(@NotNull CoreArguments coreArgs, boolean isEmbeddedMode, @NotNull String[] args) {
    // The embedded-mode flag and the launcher's own argument parser go into the parsed arguments.
    return new Arguments(coreArgs, args, Commands.createLauncherArgumentsParser(), isEmbeddedMode);
  }

  /**
   * The application configuration folder is the one the first plugin's AppConfigProvider names, else
   * the default one.
   */
  @NotNull
  public static AppConfigFilesEx createAppConfigFiles(@NotNull AppFixedFilesEx appFixedFiles) {
    String appConfigFolderPath = null;
    // Providers are asked in the order loadExtensions returns them. Once one gives a path, the
    // rest are not asked.
    for (AppConfigProvider provider : PluginManager.getInstance().loadExtensions(AppConfigProvider.class)) {
      appConfigFolderPath = provider.getAppConfigFolderPath(appFixedFiles);
      if (appConfigFolderPath != null) break;
    }
    // Only the home and configuration folder are known before the configuration is parsed. The
    // other locations stay null here and are filled in by createAppFiles.
    return new AppFilesImpl(appFixedFiles.getAppHome(), null, appConfigFolderPath, null, null, null);
  }

  @NotNull
  public static AppConfig createAppConfig(@NotNull AppConfigFilesEx appConfigFiles) throws InitException {
    // Throws InitException when the configuration cannot be read or parsed.
    return AppConfigImpl.parseConfig(appConfigFiles);
  }

  @NotNull
  public static AppFilesEx createAppFiles(@NotNull AppConfigFilesEx appConfigFiles, @NotNull AppConfig appConfig) {
    // The raw configuration path is carried over, so the files object points at the same place the
    // configuration was read from.
    return new AppFilesImpl(appConfigFiles.getAppHome(),
                            appConfig.getBaseDirPath(),
                            appConfigFiles.getAppConfigRawPath(),
                            appConfig.getAppLibDirPath(),
                            appConfig.getAppLogsDirPath(),
                            appConfig.getLauncherLogsDirPath());
  }

  @NotNull
  public static LauncherContextEx createContext(@NotNull Arguments args,
                                                @NotNull LauncherCoreContext coreContext,
                                                @NotNull AppConfig appConfig,
                                                @NotNull AppFilesEx appFiles,
                                                int appConfigHash) {
    // Only the launcher configuration is taken from coreContext. appConfigHash must belong to the
    // files appConfig was read from, or isObsolete misjudges the context.
    return new LauncherContextImpl(args, coreContext.getLauncherConfig(), appConfig, appFiles, appConfigHash);
  }

  /**
   * A context like the given one that reads the application configuration anew.
   */
  @NotNull
  public static LauncherContextEx createContext(@NotNull LauncherContextEx context) throws InitException {
    // The folder is looked up anew, so a changed provider answer takes effect.
    AppConfigFilesEx appConfigFiles = createAppConfigFiles(context.getArguments().getAppFixedFiles());
    // The hash is taken before parsing. A change made during parsing leaves the stored hash
    // behind, so the new context reports itself obsolete.
    return createContext(context, appConfigFiles, appConfigFiles.getAppConfigHash());
  }

  /**
   * A context like the given one with the application configuration read from the given files;
   * the hash is that of the files' state the configuration is read for.
   */
  @NotNull
  public static LauncherContextEx createContext(@NotNull LauncherContextEx context,
                                                @NotNull AppConfigFilesEx appConfigFiles,
                                                int appConfigHash) throws InitException {
    AppConfig appConfig = createAppConfig(appConfigFiles);
    // The arguments and launcher configuration of the given context are kept. Only the application
    // configuration and files are new.
    return createContext(context.getArguments(), context, appConfig, createAppFiles(appConfigFiles, appConfig), appConfigHash);
  }
}
