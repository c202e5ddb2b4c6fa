/*
 * Assembles the argument list for starting a child Java process that runs the jar holding the
 * bootstrap class. Callers first collect JVM options, program arguments and system properties, and
 * may pick a Java home and javaw, then call build. build emits, in order, the java executable, two
 * -Djl properties, the collected JVM options, -jar with the jar path shortened against the work
 * directory, the entry point key if any, and the program arguments. The collected system
 * properties never go onto this command line; they are kept apart and read through
 * getEnvSystemProperties.
 */
package com.jetbrains.launcher.util.java;

import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.ProcessEnvironment;
import com.jetbrains.launcher.util.CmdUtil;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.JavaUtil;
import com.jetbrains.launcher.util.LauncherUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaCommandLineBuilder {

  /**
   * build uses this class name to find the jar to launch in the lib directory.
   */
  @NotNull public static final String BOOTSTRAP_CLASS_NAME = "com.jetbrains.launcher.ep.Bootstrap";

  @NotNull private final File myWorkDir;
  @NotNull private final File myLibDir;
  /**
   * When non-null, this becomes the first program argument, right after the jar path.
   */
  @Nullable private final String myEntryPointKey;
  @NotNull private final List<String> myJvmOptions = new ArrayList<String>();
  @NotNull private final List<String> myProgramArgs = new ArrayList<String>();
  /**
   * A later put with the same key replaces the earlier value.
   */
  @NotNull private final Map<String, String> myEnvSystemProperties = new HashMap<String, String>();

  /**
   * When null, the executable of the currently running JVM is used.
   */
  @Nullable private String myCustomJavaHome = null;
  private boolean myUseJavaw = false;

  public JavaCommandLineBuilder(@NotNull File workDir, @NotNull File libDir, @Nullable String entryPointKey) {
    myWorkDir = workDir;
    myLibDir = libDir;
    myEntryPointKey = entryPointKey;
  }

  public void addJvmOption(@NotNull String jvmOption) {
    myJvmOptions.add(jvmOption);
  }

  public void addJvmOptions(@NotNull List<String> jvmOptions) {
    myJvmOptions.addAll(jvmOptions);
  }

  public void addJvmOptionsFromEnvVariable(@NotNull String variableName, @NotNull String... additionalJvmOptions) throws InvalidJvmOptionException {
    final String variableValue = ProcessEnvironment.get(variableName);
    // If the variable is not set, nothing is added, even when additional options were passed.
    if (variableValue != null) {
      List<String> jvmOptions = CmdUtil.parseCommandLine(variableValue);

      // additional options are merged over the ones taken from the variable
      if (additionalJvmOptions.length > 0) {
        JvmOptionsMerger jvmOptionsMerger = new JvmOptionsMerger(null);
        jvmOptionsMerger.addJvmOptions(jvmOptions);
        jvmOptionsMerger.addJvmOptions(Arrays.asList(additionalJvmOptions));
        // The merger's output replaces the parsed list only when additional options exist;
        // otherwise the parsed options are added unchanged.
        jvmOptions = jvmOptionsMerger.getJvmOptions();
      }

      addJvmOptions(jvmOptions);
    }
  }

  public void addEnvSystemPropertyIfNotNull(@NotNull String key, @Nullable String value) {
    if (value != null) {
      addEnvSystemProperty(key, value);
    }
  }

  public void addEnvSystemProperty(@NotNull String key, @NotNull String value) {
    myEnvSystemProperties.put(key, value);
  }

  public void addEnvSystemProperties(@NotNull Map<String, String> systemProperties) {
    myEnvSystemProperties.putAll(systemProperties);
  }

  public void addProgramArg(@NotNull String programArg) {
    myProgramArgs.add(programArg);
  }

  public void addProgramArgs(@NotNull List<String> programArgs) {
    myProgramArgs.addAll(programArgs);
  }

  /**
   * Names come from propertyNames, so defaults of the system properties are scanned as well as
   * explicitly set entries.
   */
  public void passAgentSystemPropertiesThrough() {
    for (Enumeration<?> propNames = System.getProperties().propertyNames(); propNames.hasMoreElements();) {
      String propName = (String) propNames.nextElement();
      if (propName.startsWith("agent.")) {
        doPassSystemPropertyThrough(propName);
      }
    }
  }

  public void passLauncherSystemPropertiesThrough() {
    passSystemPropertiesThrough("launcher.dev.mode");
  }

  public void passSystemPropertiesThrough(@NotNull String... propertyNames) {
    for (String propertyName : propertyNames) {
      doPassSystemPropertyThrough(propertyName);
    }
  }

  /**
   * A property with no value is skipped, so unset properties are never forwarded.
   */
  private void doPassSystemPropertyThrough(@NotNull String propertyName) {
    final String propertyValue = System.getProperty(propertyName);
    if (propertyValue != null) {
      addEnvSystemProperty(propertyName, propertyValue);
    }
  }

  /**
   * Does nothing unless agent.debug.port is set.
   */
  public void setDebugOptionsIfSpecified() {
    final String debugPort = System.getProperty("agent.debug.port");
    if (debugPort != null) {
      addJvmOption("-Xdebug");
      addJvmOption("-Xnoagent");
      addJvmOption("-Djava.compiler=NONE");
      String suspendMode = System.getProperty("agent.debug.suspend");
      // Any suspend value other than exactly "n" or "y", including an unset one, falls back to
      // "n". For example, port 5005 with no suspend value gives
      // -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=5005.
      if (!"n".equals(suspendMode) && !"y".equals(suspendMode)) {
        suspendMode = "n";
      }
      addJvmOption("-Xrunjdwp:transport=dt_socket,server=y,suspend=" + suspendMode + ",address=" + debugPort);
    }
  }

  public void setUseJavaw(boolean useJavaw) {
    myUseJavaw = useJavaw;
  }

  public void setCustomJavaHome(@Nullable String customJavaHome) {
    myCustomJavaHome = customJavaHome;
  }

  /**
   * Does not change the builder's state, so each call starts from a fresh list. JVM options must
   * come before -jar, because everything after the jar path is passed to the launched program.
   */
  @NotNull
  public List<String> build(@NotNull AppName appName, @NotNull File appHome) throws FileNotFoundException {
    final List<String> cmdLine = new ArrayList<String>();

    cmdLine.add(getJavaExecutable());
    appendJvmOptionsTo(cmdLine, appName, appHome);

    final File jarToLaunch = LauncherUtil.findJarByClass(myLibDir, BOOTSTRAP_CLASS_NAME);
    cmdLine.add("-jar");
    cmdLine.add(FileUtil.getShortPath(myWorkDir, jarToLaunch));

    appendProgramArgsTo(cmdLine);

    return cmdLine;
  }

  @NotNull
  private String getJavaExecutable() {
    // With a custom home, the absolute path of that home's executable is used; otherwise JavaUtil
    // supplies the current runtime's path. myUseJavaw selects javaw in both cases.
    return myCustomJavaHome != null
           ? JavaUtil.getJavaExecutable(myCustomJavaHome, myUseJavaw).getAbsolutePath()
           : JavaUtil.getCurrentJavaExecutablePath(myUseJavaw);
  }

  private void appendJvmOptionsTo(@NotNull List<String> cmdLine, @NotNull AppName appName, @NotNull File appHome) {
    // These two properties come before the user-supplied options, so a user option naming the same
    // property appears later on the line.
    cmdLine.add("-Djl.service=" + appName.getAllWordsCapitalizedName());
    cmdLine.add("-Djl.home=" + appHome.getAbsolutePath());
    cmdLine.addAll(myJvmOptions);
  }

  private void appendProgramArgsTo(@NotNull List<String> cmdLine) {
    if (myEntryPointKey != null) {
      cmdLine.add(myEntryPointKey);
    }

    cmdLine.addAll(myProgramArgs);
  }

  @NotNull
  public Map<String, String> getEnvSystemProperties() {
    return Collections.unmodifiableMap(myEnvSystemProperties);
  }
}
