package com.jetbrains.launcher;

import com.jetbrains.launcher.constants.AppConfigConstants;
import com.jetbrains.launcher.constants.JavaAppConstants;
import com.jetbrains.launcher.constants.MacDaemonConfigConstants;
import com.jetbrains.launcher.constants.WinServiceConfigConstants;
import com.jetbrains.launcher.transport.TransportConstants;
import com.jetbrains.launcher.util.StringUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The files of one application instance: the fixed layout of its home plus the folders that its
 * launch configuration may move. A null path stands for the default one; relative paths resolve
 * against the home, the launcher logs folder against the application logs folder.
 */
public class AppFilesImpl extends AppFixedFilesImpl implements AppFilesEx {
  @NotNull private static final String JAVA_HINT_FILE_NAME_SUFFIX = ".java.hint";

  @Nullable private final String myBaseDirPath;
  @Nullable private final String myConfDirPath;
  @Nullable private final String myLibDirPath;
  @Nullable private final String myLogsDirPath;
  @Nullable private final String myLauncherLogsDirPath;

  /**
   * Returns the files that the launcher passed to this process in system properties, or null when
   * the home is not among them.
   */
  @Nullable
  public static AppFilesEx detectFiles() {
    String appHome = System.getProperty(TransportConstants.APP_HOME_PROPERTY);
    // The other properties may each be missing. A null one selects the default path.
    return appHome == null ? null : new AppFilesImpl(new File(appHome),
                                                     System.getProperty(TransportConstants.BASE_DIR_PROPERTY),
                                                     System.getProperty(TransportConstants.APP_CONF_DIR_PROPERTY),
                                                     System.getProperty(TransportConstants.APP_LIB_DIR_PROPERTY),
                                                     System.getProperty(TransportConstants.APP_LOGS_DIR_PROPERTY),
                                                     System.getProperty(TransportConstants.LAUNCHER_LOGS_DIR_PROPERTY));
  }

  public AppFilesImpl(@NotNull File appHome,
                      @Nullable String baseDirPath,
                      @Nullable String confDirPath,
                      @Nullable String libDirPath,
                      @Nullable String logsDirPath,
                      @Nullable String launcherLogsDirPath) {
    super(appHome);
    myBaseDirPath = baseDirPath;
    myConfDirPath = confDirPath;
    myLibDirPath = libDirPath;
    myLogsDirPath = logsDirPath;
    myLauncherLogsDirPath = launcherLogsDirPath;
  }

  @NotNull
  @Override
  public File getBaseFolder() {
    return resolvePath(myBaseDirPath, AppConfigConstants.DEFAULT_BASE_DIR_NAME);
  }

  /**
   * The same files seen from the base folder, so that paths inside the base folder are kept
   * relative when it moves.
   */
  @NotNull
  @Override
  public AppFilesEx getBaseFiles() {
    // Relative conf, lib and logs paths now resolve against the base folder instead of the home.
    // The derived base folder is the default one under the current base folder.
    return new AppFilesImpl(getBaseFolder(), null, myConfDirPath, myLibDirPath, myLogsDirPath, myLauncherLogsDirPath);
  }

  @NotNull
  @Override
  public File getAppConfFolder() {
    // A null configured path selects the default folder under the home. A relative one resolves
    // against the home.
    return resolvePath(myConfDirPath, AppConfigConstants.DEFAULT_APP_CONF_DIR_NAME);
  }

  @NotNull
  @Override
  public File getAppInternalConfFolder() {
    // This ignores the configured path, so the result always lies under the home.
    return resolvePath(AppConfigConstants.DEFAULT_APP_CONF_DIR_NAME);
  }

  @Nullable
  @Override
  public String getAppConfigRawPath() {
    // Returns the path as configured and unresolved, or null when the default folder is used.
    return myConfDirPath;
  }

  @NotNull
  @Override
  public File getAppConfigFile(@NotNull String fileNameSuffix) {
    // For example, file name "app" and suffix ".conf" give "app.conf" in the configuration folder.
    return new File(getAppConfFolder(), getAppFileName() + fileNameSuffix);
  }

  /**
   * Changes when the configuration folder or the launch configuration or JVM options file in it
   * changes.
   */
  @Override
  public int getAppConfigHash() {
    // Starting from the folder path makes a moved configuration change the hash even if the files
    // look alike. A missing file adds time 0 and length 0. Equal hashes can still come from
    // different files.
    int hash = getAppConfFolder().hashCode();
    for (String suffix : new String[]{AppConfigConstants.APP_CONFIG_FILE_NAME_SUFFIX, JavaAppConstants.APP_JVM_OPTIONS_FILE_NAME_SUFFIX}) {
      File file = getAppConfigFile(suffix);
      // This expands to 961 * hash + 31 * time hash + length hash, with int overflow wrapping.
      hash = 31 * (31 * hash + Long.hashCode(file.lastModified())) + Long.hashCode(file.length());
    }
    return hash;
  }

  @NotNull
  @Override
  public File getWinServiceConfigFile() {
    return new File(getAppConfFolder(), WinServiceConfigConstants.WIN_SERVICE_CONFIG_FILE_NAME);
  }

  @NotNull
  @Override
  public File getMacDaemonConfigFile() {
    return new File(getAppConfFolder(), MacDaemonConfigConstants.MAC_DAEMON_CONFIG_FILE_NAME);
  }

  @NotNull
  @Override
  public File getAppLibFolder() {
    return resolvePath(myLibDirPath, AppConfigConstants.DEFAULT_APP_LIB_DIR_NAME);
  }

  @NotNull
  @Override
  public File getAppLogsFolder() {
    return resolvePath(myLogsDirPath, AppConfigConstants.DEFAULT_APP_LOGS_DIR_NAME);
  }

  @NotNull
  @Override
  public File getLauncherLogsFolder() {
    // Unlike the other folders, the default name here also resolves under the application logs
    // folder, not under the home.
    return resolvePath(getAppLogsFolder(), StringUtil.notNullize(myLauncherLogsDirPath, AppConfigConstants.DEFAULT_LAUNCHER_LOGS_DIR_NAME));
  }

  /** The Java that the start script is to use, as "java set" records it. */
  @NotNull
  @Override
  public File getJavaHintFile() {
    return new File(getAppInternalConfFolder(), getAppFileName() + JAVA_HINT_FILE_NAME_SUFFIX);
  }
}
