/*
 * Collects the JVM options for starting the application by feeding several sources into one
 * JvmOptionsMerger, which is seeded with the variables from JvmOptionVariablesProvider.
 * readAppJvmOptions must run before the getters are read. It adds the sources in a fixed order:
 * -Xrs for service starts, then the bundled default file, plugin providers, the application's
 * config file, and finally the command-line options.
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
    // The variable provider is queried only once, here, so every option added later is merged
    // against that same set.
    myJvmOptions = new JvmOptionsMerger(new JvmOptionVariablesProvider(appFiles, appConfig).get());
    myAppFiles = appFiles;
  }

  @NotNull
  @Override
  public List<String> getJvmOptions() {
    return myJvmOptions.getJvmOptions();
  }

  @NotNull
  @Override
  public Map<String, String> getEnvSystemProperties() {
    return myJvmOptions.getEnvSystemProperties();
  }

  @NotNull
  public JvmOptions readAppJvmOptions(@NotNull Arguments args) throws IOException,
      InvalidJvmOptionException {
    // -Xrs reduces the JVM's use of OS signals, so a process run as a service is not stopped by
    // events such as user logoff.
    if (args.isStartedFromService()) {
      myJvmOptions.addJvmOption("-Xrs");
    }
    Resource defaultJvmOptionsFile = args.getAppFixedFiles()
        .resolveLauncherAppConfigFile(".default.jvmoptions");
    loadFromResource(defaultJvmOptionsFile);
    loadFromPlugins();
    loadFromFile(myAppFiles.getAppConfigFile(".jvmoptions"));
    // Command-line options come last, after the defaults, plugin and config file options.
    myJvmOptions.addJvmOptions(args.getJvmOptions());
    return this;
  }

  private void loadFromPlugins() throws InvalidJvmOptionException {
    PluginManager.getInstance()
        .handleExtensions(JvmOptionsProvider.class, new ExtensionHandler<JvmOptionsProvider, InvalidJvmOptionException>() {
          @Override
          public void handle(@NotNull PluginContext context, @NotNull JvmOptionsProvider provider)
              throws InvalidJvmOptionException {
            myJvmOptions.addJvmOptions(provider.getJvmOptions(context, myAppFiles));
          }
        });
  }

  private void loadFromResource(@NotNull Resource resource) throws IOException, InvalidJvmOptionException {
    // A missing default resource is skipped without error.
    if (resource.exists()) {
      loadFromUrl(resource.getURL());
    }
  }

  private void loadFromFile(@NotNull File file) throws IOException, InvalidJvmOptionException {
    // Skips a missing path and also a directory.
    if (file.isFile()) {
      loadFromUrl(file.toURI().toURL());
    }
  }

  private void loadFromUrl(@NotNull URL url) throws IOException, InvalidJvmOptionException {
    BufferedReader in = new BufferedReader(new InputStreamReader(FileUtil.openStream(url), "UTF-8"));
    try {
      String optionLine;
      // Each line goes to the merger unchanged, blank ones included. An invalid line throws and
      // stops loading, and the finally block still closes the reader.
      while ((optionLine = in.readLine()) != null) {
        myJvmOptions.addJvmOption(optionLine);
      }
    } finally {
      FileUtil.close(in);
    }
  }
}
