/*
 * Finds plugins once, when the singleton is created: each entry of the launcher plugins folder
 * that has a lib folder and yields a class loader becomes a Plugin. Callers can visit every
 * extension of a given type with a handler, which also receives the owning plugin's context. They
 * can also collect all such extensions into a list. Both ways walk the same fixed plugin list.
 */
package com.jetbrains.launcher.plugins;

import com.jetbrains.launcher.AppFixedFilesImpl;
import com.jetbrains.launcher.LauncherExtension;
import com.jetbrains.launcher.Static;
import com.jetbrains.launcher.ep.AppHome;
import com.jetbrains.launcher.util.ClassLoaderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PluginManager {
  @NotNull
  private static final PluginManager INSTANCE = new PluginManager();

  @NotNull
  public static PluginManager getInstance() {
    return INSTANCE;
  }

  /**
   * Built while INSTANCE is constructed, so plugin discovery runs once at class initialization and
   * the list never changes afterwards.
   */
  @Static
  @NotNull
  private final List<Plugin> myPlugins = Collections.unmodifiableList(loadPlugins());

  private PluginManager() {
  }

  @NotNull
  public List<String> getPluginNames() {
    List<String> result = new ArrayList<>();
    for (Plugin plugin : myPlugins) {
      result.add(plugin.getContext().getPluginName());
    }

    return result;
  }

  /**
   * Visits plugins in discovery order and each plugin's providers in ServiceLoader order; an
   * exception thrown by the handler stops the walk.
   */
  public <T extends LauncherExtension, E extends Throwable> void handleExtensions(
    @NotNull final Class<T> extensionClass,
    @NotNull final ExtensionHandler<T, E> handler
  ) throws E {
    for (Plugin plugin : myPlugins) {
      PluginContext context = plugin.getContext();
      for (T extension : plugin.loadExtensions(extensionClass)) {
        handler.handle(context, extension);
      }
    }
  }

  @NotNull
  public <T extends LauncherExtension> Collection<T> loadExtensions(@NotNull final Class<T> extensionClass) {
    final Collection<T> result = new ArrayList<>();
    // Using RuntimeException as E lets this method declare no checked exceptions.
    handleExtensions(extensionClass, new ExtensionHandler<T, RuntimeException>() {
      @Override
      public void handle(@NotNull PluginContext context, @NotNull T extension) {
        result.add(extension);
      }
    });
    return result;
  }

  @NotNull
  private static List<Plugin> loadPlugins() {
    File[] pluginDirs = new AppFixedFilesImpl(AppHome.get()).getLauncherPluginsFolder().listFiles();
    // listFiles returns null when the folder is missing or is not a directory, and that case means
    // no plugins.
    if (pluginDirs == null) {
      return Collections.emptyList();
    }

    ClassLoader launcherClassLoader = PluginManager.class.getClassLoader();
    List<Plugin> plugins = new ArrayList<>();
    for (File pluginDir : pluginDirs) {
      Plugin plugin = loadPlugin(pluginDir, launcherClassLoader);
      if (plugin != null) {
        plugins.add(plugin);
      }
    }

    return plugins;
  }

  @Nullable
  private static Plugin loadPlugin(
    @NotNull final File pluginDir,
    @NotNull final ClassLoader launcherClassLoader
  ) {
    // The directory's own name serves as the plugin name.
    PluginContext context = new PluginContextImpl(pluginDir.getName(), pluginDir);

    File pluginLibDir = context.getPluginLibFolder();
    // Entries without a lib directory, including plain files, are skipped.
    if (!pluginLibDir.isDirectory()) {
      return null;
    }

    ClassLoader pluginClassLoader = ClassLoaderUtil.getClassLoaderByLibDir(pluginLibDir, launcherClassLoader);
    if (pluginClassLoader == null) {
      return null;
    }

    return new Plugin(context, pluginClassLoader);
  }
}
