/*
 * Maps a fixed directory layout under a canonical application home: the top-level bin folder, the
 * launcher folder with its bin, conf, lib and plugins subfolders, and script and executable files
 * named from app-name properties. Launcher config files are looked up first in launcher/conf, then
 * as an entry inside a jar in launcher/lib. The app-name properties come through that same lookup.
 * They are read on first use and cached, with built-in defaults for missing keys. String paths
 * resolve against a base folder and are canonicalized, falling back to the absolute path.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.constants.AppNamesConstants;
import com.jetbrains.launcher.constants.LauncherBinaryFiles;
import com.jetbrains.launcher.transport.TransportConstants;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.JarUtil;
import com.jetbrains.launcher.util.PropertiesUtil;
import com.jetbrains.launcher.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppFixedFilesImpl implements AppFixedFilesEx {
  @NotNull private final File myAppHome;
  @Nullable private Properties myAppNames;

  @Nullable
  public static AppFixedFilesEx detectFixedFiles() {
    // Without the system property there is no home to anchor the layout, so callers get null
    // rather than a guessed location.
    String appHome = System.getProperty(TransportConstants.APP_HOME_PROPERTY);
    return appHome == null ? null : new AppFixedFilesImpl(new File(appHome));
  }


  public AppFixedFilesImpl(@NotNull File appHome) {
    // Canonicalizing once here means every derived folder, and the containment checks in
    // getMovingSafePath, work on a normalized path with no symlinks or ".." segments.
    myAppHome = canonical(appHome);
  }

  @Override
  @NotNull
  public File getAppHome() {
    return myAppHome;
  }

  @Override
  @NotNull
  public String getAppFileName() {
    return getAppName(AppNamesConstants.APP_FILE_NAME, AppNamesConstants.DEFAULT_APP_FILE_NAME);
  }

  @NotNull
  public File getAppBinFolder() {
    return new File(myAppHome, "bin");
  }

  @NotNull
  public String getMovingSafePath(@NotNull File currentPath, @NotNull File path) {
    // True when both paths sit inside the home or both sit outside it. A relative path between
    // them then stays valid when the whole home is moved, while a pair split across the boundary
    // needs an absolute path.
    boolean insideTheSameFolder = FileUtil.isFileInside(myAppHome, currentPath) == FileUtil.isFileInside(myAppHome, path);
    return insideTheSameFolder ? FileUtil.getRelativePath(currentPath, path) : path.getAbsolutePath();
  }

  @NotNull
  public File getLauncherFolder() {
    return new File(myAppHome, "launcher");
  }

  @NotNull
  public File getAppScriptFile() {
    // If the app file name is "app", this gives bin/app.bat on Windows and bin/app.sh on other
    // systems.
    return new File(getAppBinFolder(), getAppFileName() + (SystemInfo.isWindows ? ".bat" : ".sh"));
  }

  @NotNull
  public String getJetServiceExecutableName() {
    return getAppName(AppNamesConstants.JET_SERVICE_FILE_NAME, AppNamesConstants.DEFAULT_JET_SERVICE_FILE_NAME);
  }

  @NotNull
  public File getJetServiceExecutable() {
    return new File(getLauncherBinFolder(), getJetServiceExecutableName() + ".exe");
  }

  @NotNull
  public File getMacDaemonScriptFile() {
    return new File(getLauncherBinFolder(), LauncherBinaryFiles.MAC_DAEMON_SH);
  }

  @NotNull
  public File getLauncherBinFolder() {
    return new File(getLauncherFolder(), "bin");
  }

  @NotNull
  public File getLauncherConfFolder() {
    return new File(getLauncherFolder(), "conf");
  }

  @NotNull
  public File getLauncherLibFolder() {
    return new File(getLauncherFolder(), "lib");
  }

  @NotNull
  public File getLauncherPluginsFolder() {
    return new File(getLauncherFolder(), "plugins");
  }

  @NotNull
  public File getAppWrapperLibFolder() {
    return new File(getLauncherLibFolder(), APP_WRAPPER_DIR_NAME);
  }

  @NotNull
  public Resource resolveLauncherConfigFile(@NotNull String fileName) {
    File path = new File(getLauncherConfFolder(), fileName);
    // A real file in launcher/conf takes precedence over any copy packaged in a jar.
    if (path.isFile()) return new Resource(FileUtil.toURL(path), true);

    URL resource = findResource(getLauncherLibFolder(), fileName);
    if (resource != null) return new Resource(resource, true);

    // No copy was found, so the result is marked as non-existent but still points at the conf
    // location where such a file would go.
    return new Resource(FileUtil.toURL(path), false);
  }

  @NotNull
  public Resource resolveLauncherAppConfigFile(@NotNull String fileNameSuffix) {
    return resolveLauncherConfigFile(getAppFileName() + fileNameSuffix);
  }

  public int getIntelliJPluginProtocolVersion() {
    return getIntelliJPluginProtocolVersion(getLauncherLibFolder());
  }

  public static int getIntelliJPluginProtocolVersion(@NotNull File libFolder) {
    return getProtocolVersion(findResource(libFolder, "intellij.plugin.protocol.version"));
  }

  private static int getProtocolVersion(@Nullable URL protocolVersionResourceUrl) {
    if (protocolVersionResourceUrl != null) {
      try {
        // The resource text is trimmed before parsing, so a trailing newline is accepted. Any load
        // or parse failure gives 0, the same as a missing resource.
        return Integer.parseInt(FileUtil.loadText(protocolVersionResourceUrl).trim());
      }
      catch (Exception ignore) {
      }
    }
    return 0;
  }

  @Nullable
  private static URL findResource(@NotNull File libFolder, @NotNull String fileName) {
    try {
      File jar = JarUtil.findJarWithEntry(libFolder, fileName);
      // A search that fails with an IOException is treated as not found.
      return jar == null ? null : FileUtil.getFileInJarUrl(jar, fileName);
    }
    catch (IOException ignore) {
    }
    return null;
  }

  @NotNull
  private String getAppName(@NotNull String propertyName, @NotNull String defaultName) {
    return StringUtil.notNullize(getRawAppName(propertyName), defaultName);
  }

  @Nullable
  private String getRawAppName(@NotNull String propertyName) {
    // readAppNames never returns null, so the names file is read at most once per instance.
    // readAppNames does not depend on the app names itself, so this lookup does not recurse.
    if (myAppNames == null) myAppNames = readAppNames();
    return PropertiesUtil.getProperty(myAppNames, propertyName);
  }

  @NotNull
  private Properties readAppNames() {
    Properties properties = new Properties();
    Resource resource = resolveLauncherConfigFile(AppNamesConstants.APP_NAMES_FILE_NAME);
    if (resource.exists()) {
      try {
        // A failed load is ignored, so callers fall back to the default names.
        PropertiesUtil.loadFromUrl(properties, resource.getURL());
      }
      catch (IOException ignore) {
      }
    }
    return properties;
  }

  @NotNull
  public File resolvePath(@NotNull String path) {
    return resolvePath(myAppHome, path);
  }

  @NotNull
  public File resolvePath(@Nullable String path, @NotNull String defaultValue) {
    return resolvePath(myAppHome, path, defaultValue);
  }

  @NotNull
  public File resolvePath(@NotNull File basePath, @NotNull String path) {
    return canonical(FileUtil.resolvePath(basePath, path));
  }

  @NotNull
  public File resolvePath(@NotNull File basePath, @Nullable String path, @NotNull String defaultValue) {
    // A null path resolves defaultValue against the app home, not against basePath.
    return path == null ? resolvePath(defaultValue) : resolvePath(basePath, path);
  }

  @NotNull
  private static File canonical(@NotNull File file) {
    try {
      return file.getCanonicalFile();
    }
    catch (IOException e) {
      // This is used when canonicalization fails, for example on I/O errors. The path is then
      // absolute but may not be normalized.
      return file.getAbsoluteFile();
    }
  }
}
