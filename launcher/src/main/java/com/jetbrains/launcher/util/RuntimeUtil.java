/*
 * Maps launcher and application runtime state onto small files in the launcher logs folder.
 * Launcher files use fixed names, and application files use the application file name plus a
 * suffix. Pids and connection data are saved as text and parsed back, while the start and exit
 * flags are read by checking whether the file exists. It also builds timestamped dump file names,
 * makes sure a directory exists and is writable, and registers a message replacement that hides
 * the application home path.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.AppFixedFiles;
import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.UserMessageTransformer;
import com.jetbrains.launcher.transport.ConnectionData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class RuntimeUtil {
  @NotNull
  private static final String LAUNCHER_LOCK_FILE_NAME = "launcher.lock";
  @NotNull
  private static final String LAUNCHER_CONTROL_LOCK_FILE_NAME = "launcher.control.lock";
  @NotNull
  private static final String LAUNCHER_HOME_FILE_NAME = "launcher.home";
  @NotNull
  private static final String LAUNCHER_PID_FILE_NAME = "launcher.pid";
  @NotNull
  private static final String APP_START_FLAG_FILE_NAME_SUFFIX = ".start.flag";
  @NotNull
  private static final String APP_EXIT_FLAG_FILE_NAME_SUFFIX = ".exit.flag";
  @NotNull
  private static final String APP_PORT_FILE_NAME_SUFFIX = ".port";
  @NotNull
  private static final String APP_PID_FILE_NAME_SUFFIX = ".pid";

  /**
   * Returns the application's runtime files, including the start flag file.
   *
   * @param appFiles the object providing application-related paths
   * @return full list of files
   */
  @NotNull
  public static List<File> getAllAppRuntimeFiles(@NotNull AppFiles appFiles) {
    // Passing true puts the start flag file last in the list, after the pid, port and exit flag
    // files.
    return getAppRuntimeFiles(appFiles, true);
  }

  @NotNull
  public static List<File> getAppRuntimeFiles(@NotNull final AppFiles appFiles, final boolean includeStartFlag) {
    // The double-brace initializer fills an anonymous ArrayList subclass. Callers get it wrapped
    // read-only, so they cannot change the list.
    return Collections.unmodifiableList(new ArrayList<File>() {{
      add(getAppPidFile(appFiles));
      add(getAppPortFile(appFiles));
      add(getAppExitFlagFile(appFiles));
      if (includeStartFlag) {
        add(getAppStartFlagFile(appFiles));
      }
    }});
  }

  @NotNull
  public static List<File> getRuntimeFilesToMonitor(@NotNull final AppFiles appFiles) {
    // Unlike the application list, this one holds the launcher lock, home and pid files plus the
    // application port and pid files. It leaves out both flag files and the control lock.
    return Collections.unmodifiableList(new ArrayList<File>() {{
      add(getLauncherLockFile(appFiles));
      add(getLauncherHomeFile(appFiles));
      add(getLauncherPidFile(appFiles));
      add(getAppPortFile(appFiles));
      add(getAppPidFile(appFiles));
    }});
  }

  public static int loadAppPid(@NotNull AppFiles appFiles) throws IOException {
    // The text is trimmed before parsing, so a trailing newline in the file is accepted. Content
    // that is not a number comes out of toInt as an IOException.
    return toInt(FileUtil.loadText(getAppPidFile(appFiles)).trim());
  }

  @NotNull
  public static ConnectionData loadConnectionData(@NotNull AppFiles appFiles) throws IOException {
    String value = FileUtil.loadText(getAppPortFile(appFiles)).trim();
    // The stored format is "port:token", split at the first colon only. So "8080:ab:c" gives port
    // 8080 and token "ab:c". Text with no colon is rejected before any parsing.
    int sepPos = value.indexOf(':');
    if (sepPos == -1) {
      throw new IOException("Invalid format of connection data: " + value);
    }
    return new ConnectionData(toInt(value.substring(0, sepPos).trim()), value.substring(sepPos + 1).trim());
  }

  /**
   * Turns NumberFormatException into IOException, so callers handle a malformed file the same way
   * as a failed read. The original exception is not attached as the cause.
   */
  private static int toInt(@NotNull String value) throws IOException {
    try {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      throw new IOException("Failed to parse integer value: " + value);
    }
  }

  public static void saveAppPid(@NotNull AppFiles appFiles, int pid) throws IOException {
    FileUtil.saveText(getAppPidFile(appFiles), String.valueOf(pid));
  }

  public static void saveConnectionData(@NotNull AppFiles appFiles, @NotNull ConnectionData data) throws IOException {
    // Writes the same "port:token" layout that loadConnectionData parses.
    FileUtil.saveText(getAppPortFile(appFiles), data.getPort() + ":" + data.getAuthToken());
  }

  public static boolean hasConnectionData(@NotNull AppFiles appFiles) {
    // Checks only that the port file exists as a regular file; its content is not checked.
    return getAppPortFile(appFiles).isFile();
  }

  public static void saveLauncherHome(@NotNull File launcherLogsFolder, @NotNull AppFixedFiles appFixedFiles) throws IOException {
    // Stores the absolute path, so loadLauncherHome rebuilds the same location whatever the
    // current directory is.
    FileUtil.saveText(getLauncherHomeFile(launcherLogsFolder), appFixedFiles.getAppHome().getAbsolutePath());
  }

  @NotNull
  public static File loadLauncherHome(@NotNull File launcherLogsFolder) throws IOException {
    // Unlike the pid loaders, the text is not trimmed, so the file content is used as the path
    // exactly as stored.
    return new File(FileUtil.loadText(getLauncherHomeFile(launcherLogsFolder)));
  }

  public static void saveLauncherPid(@NotNull File launcherLogsFolder, int pid) throws IOException {
    FileUtil.saveText(getLauncherPidFile(launcherLogsFolder), String.valueOf(pid));
  }

  public static int loadLauncherPid(@NotNull File launcherLogsFolder) throws IOException {
    return toInt(FileUtil.loadText(getLauncherPidFile(launcherLogsFolder)).trim());
  }

  public static void setStartFlag(@NotNull File launcherLogsFolder, @NotNull AppFixedFiles appFixedFiles) throws IOException {
    // Takes the logs folder explicitly rather than an AppFiles. It resolves the same file as the
    // AppFiles-based overload, which passes its own launcher logs folder.
    FileUtil.setFileFlag(getAppStartFlagFile(launcherLogsFolder, appFixedFiles));
  }

  public static boolean isStartFlagSet(@NotNull AppFiles appFiles) {
    return getAppStartFlagFile(appFiles).isFile();
  }

  public static void removeStartFlag(@NotNull AppFiles appFiles) {
    FileUtil.delete(getAppStartFlagFile(appFiles));
  }

  public static void setExitFlag(@NotNull AppFiles appFiles) throws IOException {
    FileUtil.setFileFlag(getAppExitFlagFile(appFiles));
  }

  public static boolean isExitFlagSet(@NotNull AppFiles appFiles) {
    return getAppExitFlagFile(appFiles).isFile();
  }

  @NotNull
  private static File getLauncherLockFile(@NotNull AppFiles appFiles) {
    return getLauncherLockFile(appFiles.getLauncherLogsFolder());
  }

  @NotNull
  public static File getLauncherLockFile(@NotNull File launcherLogsFolder) {
    return new File(launcherLogsFolder, LAUNCHER_LOCK_FILE_NAME);
  }

  @NotNull
  public static File getLauncherControlLockFile(@NotNull File launcherLogsFolder) {
    return new File(launcherLogsFolder, LAUNCHER_CONTROL_LOCK_FILE_NAME);
  }

  @NotNull
  private static File getLauncherHomeFile(@NotNull AppFiles appFiles) {
    return getLauncherHomeFile(appFiles.getLauncherLogsFolder());
  }

  @NotNull
  public static File getLauncherHomeFile(@NotNull File launcherLogsFolder) {
    return new File(launcherLogsFolder, LAUNCHER_HOME_FILE_NAME);
  }

  @NotNull
  private static File getLauncherPidFile(@NotNull AppFiles appFiles) {
    return getLauncherPidFile(appFiles.getLauncherLogsFolder());
  }

  @NotNull
  public static File getLauncherPidFile(@NotNull File launcherLogsFolder) {
    return new File(launcherLogsFolder, LAUNCHER_PID_FILE_NAME);
  }

  @NotNull
  private static File getAppPidFile(@NotNull AppFiles appFiles) {
    // Application file names add a suffix to the application file name. For example, a file name
    // "app" gives "app.pid", "app.port", "app.exit.flag" and "app.start.flag".
    return new File(appFiles.getLauncherLogsFolder(), appFiles.getAppFileName() + APP_PID_FILE_NAME_SUFFIX);
  }

  @NotNull
  private static File getAppPortFile(@NotNull AppFiles appFiles) {
    return new File(appFiles.getLauncherLogsFolder(), appFiles.getAppFileName() + APP_PORT_FILE_NAME_SUFFIX);
  }

  @NotNull
  public static File getAppExitFlagFile(@NotNull AppFiles appFiles) {
    return new File(appFiles.getLauncherLogsFolder(), appFiles.getAppFileName() + APP_EXIT_FLAG_FILE_NAME_SUFFIX);
  }

  @NotNull
  private static File getAppStartFlagFile(@NotNull AppFiles appFiles) {
    // The AppFiles object is passed as the AppFixedFiles argument, so its own file name is used
    // with its launcher logs folder.
    return getAppStartFlagFile(appFiles.getLauncherLogsFolder(), appFiles);
  }

  @NotNull
  private static File getAppStartFlagFile(@NotNull File launcherLogsFolder, @NotNull AppFixedFiles appFixedFiles) {
    return new File(launcherLogsFolder, appFixedFiles.getAppFileName() + APP_START_FLAG_FILE_NAME_SUFFIX);
  }

  @NotNull
  public static File getAppThreadDumpFile(@NotNull AppFiles appFiles) {
    // Dump names carry a timestamp from DateUtil, so repeated dumps get separate files.
    // Application dumps go to the application logs folder and launcher dumps to the launcher logs
    // folder.
    return new File(appFiles.getAppLogsFolder(), "threads-" + DateUtil.getSolidDateTimeString() + ".txt");
  }

  @NotNull
  public static File getLauncherThreadDumpFile(@NotNull AppFiles appFiles) {
    return new File(appFiles.getLauncherLogsFolder(), "launcher-threads-" + DateUtil.getSolidDateTimeString() + ".txt");
  }

  @NotNull
  public static File getAppHeapDumpFile(@NotNull AppFiles appFiles) {
    return new File(appFiles.getAppLogsFolder(), "heap-" + DateUtil.getSolidDateTimeString() + ".hprof");
  }

  @NotNull
  public static File getLauncherHeapDumpFile(@NotNull AppFiles appFiles) {
    return new File(appFiles.getLauncherLogsFolder(), "launcher-heap-" + DateUtil.getSolidDateTimeString() + ".hprof");
  }

  public static void createDirIfNeededAndCheckItIsWritable(@NotNull File dir, @NotNull String dirDescription) throws InitException {
    // Creation is tried only when the path is missing. A failed mkdirs raises InitException with
    // the absolute path.
    if (!dir.exists() && !dir.mkdirs()) {
      throw new InitException("Failed to create " + dirDescription + ": " + dir.getAbsolutePath());
    }
    if (!dir.canWrite()) {
      // The description is capitalized because it starts the message sentence.
      throw new InitException(StringUtil.capitalize(dirDescription) + " is not writable: " + dir.getAbsolutePath());
    }
  }

  public static void addRuntimeReplacements(@NotNull AppFixedFiles appFiles, @NotNull AppName appName) {
    addRuntimeReplacements(appFiles.getAppHome().getAbsolutePath(), appName);
  }

  static void addRuntimeReplacements(@NotNull String appHomePath, @NotNull AppName appName) {
    // Builds a placeholder from the application name that stands in for the home path in user
    // messages.
    String replacement = "<" + appName.getAllWordsCapitalizedName() + " Home>";
    // The home path must be followed by a separator, quote, backtick, closing bracket, colon,
    // semicolon, pipe or end of text. So a home of "/opt/app" does not match inside "/opt/apple".
    // The matched delimiter is captured and put back through $1, so only the path itself is
    // replaced.
    UserMessageTransformer.addReplacement(getPathRegex(appHomePath) + "([\\\\/'`\"\\)\\]\\>\\}:;\\|]|$)", replacement + "$1");
  }

  @NotNull
  private static String getPathRegex(@NotNull String path) {
    StringBuilder regex = new StringBuilder();
    // The path is split on either slash. Each segment is passed through Pattern.quote so
    // characters such as dots match literally, and the separator class given to StringUtil.append
    // matches / or \. The path then matches whichever separator a message uses.
    for (String pathPart : path.split("[/\\\\]")) {
      StringUtil.append(regex, "[/\\\\]", Pattern.quote(pathPart));
    }
    return regex.toString();
  }
}
