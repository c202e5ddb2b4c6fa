/*
 * Reads application launch settings from two property files and exposes them as typed values with
 * fallbacks. parseConfig loads the required default file, then the optional per-application file
 * into the same Properties, and wraps the result. Each getter reads one key through PropertiesUtil
 * and substitutes a fixed or derived value when the key is absent. The catalogue of known property
 * descriptors is kept separately, as one map per ProcessContext.
 */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.AppConfigFilesEx;
import com.jetbrains.launcher.AppFixedFilesEx;
import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.AppNameImpl;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.ProcessContext;
import com.jetbrains.launcher.Resource;
import com.jetbrains.launcher.configs.properties.AppConfigProperty;
import com.jetbrains.launcher.configs.properties.BaseDirProperty;
import com.jetbrains.launcher.configs.properties.ConfDirProperty;
import com.jetbrains.launcher.configs.properties.DescriptionProperty;
import com.jetbrains.launcher.configs.properties.DisplayNameProperty;
import com.jetbrains.launcher.configs.properties.LauncherLogsDirProperty;
import com.jetbrains.launcher.configs.properties.LibDirProperty;
import com.jetbrains.launcher.configs.properties.LogsDirProperty;
import com.jetbrains.launcher.configs.properties.MacDaemonLabelProperty;
import com.jetbrains.launcher.configs.properties.MacDaemonUserProperty;
import com.jetbrains.launcher.configs.properties.StartTimeoutProperty;
import com.jetbrains.launcher.configs.properties.StopTimeoutProperty;
import com.jetbrains.launcher.configs.properties.WinServiceNameProperty;
import com.jetbrains.launcher.configs.properties.YourKitHomeProperty;
import com.jetbrains.launcher.constants.AppConfigConstants;
import com.jetbrains.launcher.util.NameUtil;
import com.jetbrains.launcher.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppConfigImpl implements AppConfig {
  /**
   * Key for the per-ProcessContext descriptor catalogue, whose default value maps the thirteen
   * descriptors listed below by their own names.
   */
  @NotNull
  private static final ProcessContext.Key<Map<String, AppConfigProperty>> ALL_PROPERTIES_KEY =
      new ProcessContext.Key<Map<String, AppConfigProperty>>() {
        @Override
        @NotNull
        public Map<String, AppConfigProperty> createDefaultValue() {
          return toMap(new DisplayNameProperty(),
                        new DescriptionProperty(),
                        new WinServiceNameProperty(),
                        new MacDaemonLabelProperty(),
                        new MacDaemonUserProperty(),
                        new StartTimeoutProperty(),
                        new StopTimeoutProperty(),
                        new BaseDirProperty(),
                        new ConfDirProperty(),
                        new LibDirProperty(),
                        new LogsDirProperty(),
                        new LauncherLogsDirProperty(),
                        new YourKitHomeProperty()
          );
        }

        @NotNull
        private Map<String, AppConfigProperty> toMap(@NotNull AppConfigProperty... properties) {
          HashMap<String, AppConfigProperty> result = new HashMap<String, AppConfigProperty>();
          // Keys come from getName(), so if two descriptors shared a name the later one in the
          // argument list would replace the earlier.
          for (AppConfigProperty property : properties) {
            result.put(property.getName(), property);
          }
          return result;
        }
      };

  @NotNull
  private final Properties myProperties;
  @NotNull
  private final AppName myAppName;

  /**
   * Looks the catalogue up in the current ProcessContext under ALL_PROPERTIES_KEY, whose
   * createDefaultValue supplies the map.
   */
  @NotNull
  public static Map<String, AppConfigProperty> getAllProperties() {
    return ProcessContext.get().getOrCreateValue(ALL_PROPERTIES_KEY);
  }


  /**
   * The display name is read once here, so the AppName stays fixed for the object's life while
   * myProperties remains in use by the other getters.
   */
  private AppConfigImpl(@NotNull Properties properties) {
    myProperties = properties;
    myAppName = new AppNameImpl(readAppDisplayName());
  }

  @NotNull
  private String readAppDisplayName() {
    // Falls back to "application" when the key is missing; both quote kinds become underscores,
    // e.g. My "Best" App's becomes My _Best_ App_s.
    String appDisplayName = getProperty("display-name");
    return appDisplayName == null ? "application" : appDisplayName.replace("\"", "_").replace("'", "_");
  }

  @Override
  @NotNull
  public AppName getAppName() {
    return myAppName;
  }

  @Override
  @NotNull
  public String getAppDescription() {
    String appDescription = getProperty("description");
    // Falls back to the sanitized display name held by AppName, not to the raw property value.
    return appDescription == null ? getAppName().getName() : appDescription;
  }

  @Override
  @NotNull
  public String getWinServiceName() {
    String winServiceName = getProperty("win-service-name");
    // When unset, the service name is derived by NameUtil from the sanitized display name.
    return winServiceName == null ? NameUtil.fixWinServiceName(getAppName().getName()) : winServiceName;
  }

  @Override
  @NotNull
  public String getMacDaemonLabel() {
    String macDaemonLabel = getProperty("mac-daemon-label");
    // Same fallback pattern as the Windows service name, with the daemon label derived by
    // NameUtil.
    return macDaemonLabel == null ? NameUtil.fixMacDaemonLabel(getAppName().getName()) : macDaemonLabel;
  }

  @Override
  @NotNull
  public String getMacDaemonUser() {
    String macDaemonUser = getProperty("mac-daemon-user");
    // Defaults to root when the key is unset.
    return macDaemonUser == null ? "root" : macDaemonUser;
  }

  @Override
  public int getStartTimeoutSeconds() {
    // A missing or non-numeric value gives the AppConfigConstants default; see getIntProperty.
    return getIntProperty("start-timeout-seconds", AppConfigConstants.DEFAULT_START_TIMEOUT_SECONDS);
  }

  @Override
  public int getStopTimeoutSeconds() {
    return getIntProperty("stop-timeout-seconds", AppConfigConstants.DEFAULT_STOP_TIMEOUT_SECONDS);
  }

  @Override
  @Nullable
  public String getBaseDirPath() {
    return getProperty("base-dir");
  }

  @Override
  @Nullable
  public String getAppLibDirPath() {
    return getProperty("lib-dir");
  }

  @Override
  @Nullable
  public String getAppLogsDirPath() {
    return getProperty("logs-dir");
  }

  @Override
  @Nullable
  public String getLauncherLogsDirPath() {
    return getProperty("launcher.logs-dir");
  }

  @Override
  @Nullable
  public String getYourKitHomePath() {
    return getProperty("yourkit-home");
  }

  /**
   * Integer.parseInt throws NumberFormatException for null as well as for text like "30s", so a
   * missing key and a malformed one both yield defaultValue; a value such as "-5" parses and is
   * returned as -5.
   */
  private int getIntProperty(@NotNull String propertyKey, int defaultValue) {
    try {
      return Integer.parseInt(getProperty(propertyKey));
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  @Nullable
  private String getProperty(@NotNull String propertyKey) {
    return PropertiesUtil.getProperty(myProperties, propertyKey);
  }

  /**
   * The default file must exist or an InitException is thrown; the per-application file is read
   * afterwards into the same Properties, so its entries are applied last.
   */
  @NotNull
  public static AppConfig parseConfig(@NotNull AppConfigFilesEx appFiles) throws InitException {
    Properties properties = new Properties();
    loadFromDefaultAppConfig(properties, appFiles);
    loadFromAppConfig(properties, appFiles);
    return new AppConfigImpl(properties);
  }

  private static void loadFromDefaultAppConfig(@NotNull Properties properties, @NotNull AppFixedFilesEx appFixedFiles)
      throws InitException {
    // Resolved through the launcher's fixed files, unlike .launch.config, which comes from the
    // application config location.
    Resource defaultAppConfigFile = appFixedFiles.resolveLauncherAppConfigFile(".default.launch.config");
    if (!defaultAppConfigFile.exists()) {
      throw new InitException(
          "Failed to find application default launch configuration file: " + defaultAppConfigFile.getURL().toExternalForm());
    }
    loadFromUrl(properties, defaultAppConfigFile.getURL());
  }

  private static void loadFromAppConfig(@NotNull Properties properties, @NotNull AppConfigFilesEx appFiles) throws InitException {
    try {
      // An absent or non-regular file is skipped silently, leaving only the defaults; a
      // MalformedURLException from the path conversion is likewise swallowed.
      File appConfigFile = appFiles.getAppConfigFile(".launch.config");
      if (appConfigFile.isFile()) {
        loadFromUrl(properties, appConfigFile.toURI().toURL());
      }
    } catch (MalformedURLException ignore) {}
  }

  private static void loadFromUrl(@NotNull Properties properties, @NotNull URL url) throws InitException {
    try {
      PropertiesUtil.loadFromUrl(properties, url);
    }
    catch (IOException e) {
      // Wraps any read failure in an InitException that carries the file URL and keeps the
      // IOException as its cause.
      throw new InitException("Failed to read application launch configuration from the file \"" + url.toExternalForm() + "\": " + e, e);
    }
  }
}
