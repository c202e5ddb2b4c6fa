/*
 * Collects the application's JVM options into one JvmOptionsMerger, whose variable table comes
 * from JvmOptionVariablesProvider, and exposes the merged results through JvmOptions.
 * readAppJvmOptions fills the merger from a fixed sequence of sources: a default resource, plugin
 * extensions, the app config file and command-line options. Option files are read line by line,
 * one option per line.
 */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.Resource;
import com.jetbrains.launcher.plugins.ExtensionHandler;
import com.jetbrains.launcher.plugins.PluginContext;
import com.jetbrains.launcher.plugins.PluginManager;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.java.InvalidJvmOptionException;
import com.jetbrains.launcher.util.java.JvmOptionsMerger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JvmOptionsReader implements JvmOptions {
  @NotNull private final JvmOptionsMerger myJvmOptions;
  @NotNull private final AppFilesEx myAppFiles;

  public JvmOptionsReader(@NotNull AppFilesEx appFiles, @NotNull AppConfig appConfig) {
    myJvmOptions = new JvmOptionsMerger(new JvmOptionVariablesProvider(appFiles, appConfig).get());
    myAppFiles = appFiles;
  }

  @Override
  public @NotNull List<String> getJvmOptions() {
    return myJvmOptions.getJvmOptions();
  }

  @Override
  public @NotNull Map<String, String> getEnvSystemProperties() {
    return myJvmOptions.getEnvSystemProperties();
  }

  /**
   * Returns this reader itself; all sources feed the same merger, so a second call adds every
   * source again. The second argument list is always added, the first only when
   * mergeWithUserDefined is true.
   */
  @NotNull
  public JvmOptions readAppJvmOptions(@NotNull final Arguments args, @NotNull final AppJavaInfo appJavaInfo, boolean mergeWithUserDefined) throws IOException, InvalidJvmOptionException {
    if (args.isStartedFromService()) {
      // -Xrs: reduce the JVM's use of OS signals when running as a service
      myJvmOptions.addJvmOption("-Xrs");
    }
    loadFromResource(args.getAppFixedFiles().resolveLauncherAppConfigFile(".default.jvmoptions"));
    loadFromPlugins(appJavaInfo);
    loadFromFile(myAppFiles.getAppConfigFile(".jvmoptions"));
    if (mergeWithUserDefined) {
      myJvmOptions.addJvmOptions(args.getJvmOptions1());
    }
    myJvmOptions.addJvmOptions(args.getJvmOptions2());
    return this;
  }

  /**
   * Each JvmOptionsProvider extension contributes options computed from its plugin context, the
   * Java info and the app files; handleExtensions is declared to pass on an
   * InvalidJvmOptionException from a provider.
   */
  private void loadFromPlugins(@NotNull final AppJavaInfo appJavaInfo) throws InvalidJvmOptionException {
    PluginManager.getInstance().<JvmOptionsProvider, InvalidJvmOptionException>handleExtensions(
      JvmOptionsProvider.class,
      new ExtensionHandler<JvmOptionsProvider, InvalidJvmOptionException>() {
        @Override
        public void handle(@NotNull PluginContext context, @NotNull JvmOptionsProvider provider) throws InvalidJvmOptionException {
          myJvmOptions.addJvmOptions(provider.getJvmOptions(context, appJavaInfo, myAppFiles));
        }
      }
    );
  }

  private void loadFromResource(@NotNull Resource resource) throws IOException, InvalidJvmOptionException {
    // An absent resource adds nothing and raises no error.
    if (resource.exists()) {
      loadFromUrl(resource.getURL());
    }
  }

  private void loadFromFile(@NotNull File file) throws IOException, InvalidJvmOptionException {
    // Only an existing regular file is read; a missing path or a directory is skipped.
    if (file.isFile()) {
      loadFromUrl(file.toURI().toURL());
    }
  }

  private void loadFromUrl(@NotNull URL url) throws IOException, InvalidJvmOptionException {
    // Read as UTF-8; every line, blank ones included, goes to the merger unchanged, and the reader
    // is closed even when adding a line throws.
    final BufferedReader reader = new BufferedReader(new InputStreamReader(FileUtil.openStream(url), "UTF-8"));
    try {
      while (true) {
        final String line = reader.readLine();
        if (line == null) break;
        myJvmOptions.addJvmOption(line);
      }
    }
    finally {
      FileUtil.close(reader);
    }
  }
}
