/*
 * Starts a Java application as a child process and then controls the running instance over the
 * port and auth token it records in its connection data. On the start path, startProcess and
 * startConfigureProcess build a JavaCommandLineBuilder through createCommonCommandLineBuilder.
 * That builder chooses the Java home, JVM options, system properties and program arguments, and
 * doStartProcess runs the result. Status, stop, restart and dump requests all go through
 * sendCommand, which reloads the connection data on every call and turns every failure into an
 * error Response. Thread and heap dumps try the JDK jstack or jmap tool against the saved pid
 * first, and fall back to asking the application. Attach opens one stream for stdout and one for
 * stderr.
 */
package com.jetbrains.launcher.run;

import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LogLevel;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.configs.AppJavaInfo;
import com.jetbrains.launcher.configs.AppJavaInfoImpl;
import com.jetbrains.launcher.configs.JvmOptions;
import com.jetbrains.launcher.configs.JvmOptionsReader;
import com.jetbrains.launcher.configs.LauncherJavaConfig;
import com.jetbrains.launcher.transport.AttachedProcess;
import com.jetbrains.launcher.transport.Client;
import com.jetbrains.launcher.transport.ConnectionData;
import com.jetbrains.launcher.transport.NoResponseException;
import com.jetbrains.launcher.transport.Request;
import com.jetbrains.launcher.transport.Response;
import com.jetbrains.launcher.transport.StateAwareSocketInputStream;
import com.jetbrains.launcher.transport.TransportConstants;
import com.jetbrains.launcher.util.CmdUtil;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.JavaInfoUtil;
import com.jetbrains.launcher.util.JavaUtil;
import com.jetbrains.launcher.util.ProcessUtil;
import com.jetbrains.launcher.util.RuntimeUtil;
import com.jetbrains.launcher.util.StringUtil;
import com.jetbrains.launcher.util.TimeoutException;
import com.jetbrains.launcher.util.java.InvalidJvmOptionException;
import com.jetbrains.launcher.util.java.JavaCommandLineBuilder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Both facade getters return this, so diagnostics and restart use the same app files and config as
 * start, status and stop.
 */
public class JavaAgent extends BaseAgent implements AgentDiagnosticFacade, AgentRestartFacade {
  /**
   * Simple class names given to JavaCommandLineBuilder as the entry-point key. Configuration runs
   * use the first and normal starts use the second.
   */
  @NotNull public static final String APP_CONFIGURATOR_CLASS_SIMPLE_NAME = "AppConfigurator";
  @NotNull public static final String APP_STARTER_CLASS_SIMPLE_NAME = "AppStarter";

  @NotNull private final Logger LOG = Logger.getLogger(JavaAgent.class);

  @NotNull private final LauncherJavaConfig myLauncherConfig;
  @NotNull private final AppConfig myAppConfig;

  public JavaAgent(@NotNull LauncherJavaConfig launcherConfig, @NotNull AppConfig appConfig, @NotNull AppFilesEx appFiles) {
    super(appFiles);
    myLauncherConfig = launcherConfig;
    myAppConfig = appConfig;
  }

  @Nullable
  @Override
  public Process startConfigureProcess(@NotNull Arguments args) throws IOException, InvalidJvmOptionException {
    JavaCommandLineBuilder builder = createConfigureCommandLineBuilder(args);
    return doStartProcess(builder, " configuration");
  }

  @NotNull
  public JavaCommandLineBuilder createConfigureCommandLineBuilder(@NotNull Arguments args) throws IOException, InvalidJvmOptionException {
    // No StartKind is passed, so launcher.start.kind is never set for configuration runs.
    // useJvmOptions is false here, while createStartCommandLineBuilder passes true, and the flag
    // is handed unchanged to JvmOptionsReader.
    JavaCommandLineBuilder builder = createCommonCommandLineBuilder(args, APP_CONFIGURATOR_CLASS_SIMPLE_NAME, null, false);
    builder.setUseJavaw(true);
    return builder;
  }

  @NotNull
  @Override
  public Process startProcess(@NotNull Arguments args, @NotNull StartKind startKind) throws IOException, InvalidJvmOptionException {
    JavaCommandLineBuilder builder = createStartCommandLineBuilder(args, startKind);
    return doStartProcess(builder, "");
  }

  @NotNull
  public JavaCommandLineBuilder createStartCommandLineBuilder(@NotNull Arguments args, @NotNull StartKind startKind)
          throws IOException, InvalidJvmOptionException {
    JavaCommandLineBuilder builder = createCommonCommandLineBuilder(args, APP_STARTER_CLASS_SIMPLE_NAME, startKind, true);
    // javaw, the variant without a console, is chosen for all runs but a synchronous one from a console.
    builder.setUseJavaw(!args.isConsole());
    return builder;
  }

  /**
   * The steps run in a fixed order: Java home, JVM and debug options, pass-through properties,
   * launcher properties, then the option file's own env properties. Program arguments then follow
   * as the wrapper class name, the wrapper's arguments and finally the user's application
   * arguments.
   */
  @NotNull
  private JavaCommandLineBuilder createCommonCommandLineBuilder(@NotNull Arguments args,
                                                                @NotNull String entryPointKey,
                                                                @Nullable StartKind startKind,
                                                                boolean useJvmOptions)
          throws IOException, InvalidJvmOptionException {
    JavaCommandLineBuilder builder = new JavaCommandLineBuilder(myAppFiles.getAppHome(),
                                                                myAppFiles.getAppWrapperLibFolder(),
                                                                entryPointKey);


    AppJavaInfo appJavaInfo = determineAppJava(args);
    // A custom Java is set only when determineAppJava found one. Otherwise the builder keeps its
    // default and the child runs on the launcher's Java.
    if (appJavaInfo.isCustom()) {
      builder.setCustomJavaHome(appJavaInfo.getHome().getAbsolutePath());
      LOG.debug("Using custom Java for " + myAppConfig.getAppName().getName() + ": " + JavaInfoUtil.printJavaInfo(appJavaInfo));
    }
    else {
      LOG.debug("Reusing launcher Java for " + myAppConfig.getAppName().getName());
    }

    // JVM options are read after the Java choice because the reader receives appJavaInfo. The
    // result is used twice: its JVM options here and its env system properties further down.
    JvmOptions appJvmOptions = readAppJvmOptions(args, appJavaInfo, useJvmOptions);
    builder.addJvmOptions(appJvmOptions.getJvmOptions());
    builder.setDebugOptionsIfSpecified();

    builder.passAgentSystemPropertiesThrough();
    builder.passLauncherSystemPropertiesThrough();

    // launcher.app.home is always set. Each IfNotNull property is dropped when nonDefaultOrNull
    // sees its default, so a lib dir of "lib" adds nothing, while "libs" is passed on.
    builder.addEnvSystemProperty("launcher.app.home", myAppFiles.getAppHome().getAbsolutePath());
    builder.addEnvSystemPropertyIfNotNull("launcher.app.name", nonDefaultOrNull(myAppConfig.getAppName().getName(), "application"));
    builder.addEnvSystemPropertyIfNotNull("launcher.base.dir", nonDefaultOrNull(myAppConfig.getBaseDirPath(), "."));
    builder.addEnvSystemPropertyIfNotNull("launcher.app.conf.dir", nonDefaultOrNull(myAppFiles.getAppConfigRawPath(), "conf"));
    builder.addEnvSystemPropertyIfNotNull("launcher.app.lib.dir", nonDefaultOrNull(myAppConfig.getAppLibDirPath(), "lib"));
    builder.addEnvSystemPropertyIfNotNull("launcher.app.logs.dir", nonDefaultOrNull(myAppConfig.getAppLogsDirPath(), "logs"));
    builder.addEnvSystemPropertyIfNotNull("launcher.logs.dir", nonDefaultOrNull(myAppConfig.getLauncherLogsDirPath(), "."));
    builder.addEnvSystemPropertyIfNotNull("launcher.log.level", getLogLevelName(args));
    builder.addEnvSystemPropertyIfNotNull("launcher.is.service", getTrueOrNull(args.isStartedFromService()));
    builder.addEnvSystemPropertyIfNotNull("launcher.start.kind", getStartKindOrdinal(startKind));
    // These come from the JVM options read above and are added after the launcher.* properties.
    builder.addEnvSystemProperties(appJvmOptions.getEnvSystemProperties());
    builder.addProgramArg(myLauncherConfig.getAppWrapperClassName());
    builder.addProgramArgs(myLauncherConfig.getAppWrapperArgs());
    builder.addProgramArgs(args.getApplicationArguments());

    return builder;
  }

  /**
   * The launcher.app.java.home property is honoured only in embedded mode, and is resolved through
   * the app files. If no Java version is detected at that path, the method quietly returns the
   * launcher's own Java info.
   */
  @NotNull
  public AppJavaInfo determineAppJava(@NotNull Arguments args) {
    if (args.isEmbeddedMode()) {
      String customJavaHome = System.getProperty("launcher.app.java.home");
      if (customJavaHome != null) {
        File appJavaHome = myAppFiles.resolvePath(customJavaHome);
        JavaUtil.JavaVersion javaVersion = JavaUtil.detectJavaVersion(appJavaHome);
        if (javaVersion != null) {
          return new AppJavaInfoImpl(true, appJavaHome, javaVersion);
        }
      }
    }
    return JavaInfoUtil.getCurrentJavaInfo();
  }

  @NotNull
  public JvmOptions readAppJvmOptions(@NotNull Arguments args, @NotNull AppJavaInfo appJavaInfo, boolean useJvmOptions)
          throws IOException, InvalidJvmOptionException {
    // A new reader is built on every call from the same app files and config.
    JvmOptionsReader reader = new JvmOptionsReader(myAppFiles, myAppConfig);
    return reader.readAppJvmOptions(args, appJavaInfo, useJvmOptions);
  }
  //
  // ==========================================================================
  // Environment generation
  // ==========================================================================
  //

  @Nullable private static String nonDefaultOrNull(@Nullable String path, @NotNull String defaultValue) {
    // A null path also yields null, because equals(null) is false. For example, "." with default
    // "." gives null, and "/opt/base" is returned as is.
    return defaultValue.equals(path) ? null : path;
  }

  @Nullable
  private static String getLogLevelName(@NotNull Arguments args) {
    LogLevel level = args.getLogLevel();
    // The default level gives null, so launcher.log.level only appears for non-default levels,
    // carrying the enum name such as "DEBUG".
    return level == TransportConstants.DEFAULT_LOG_LEVEL ? null : level.name();
  }

  @Nullable
  private static String getStartKindOrdinal(@Nullable StartKind kind) {
    // A null or default kind gives null. Otherwise the ordinal is sent as text, so an ordinal of 2
    // becomes "2". Reordering StartKind's constants therefore changes what the child receives.
    return kind == null || kind == TransportConstants.DEFAULT_START_KIND ? null : String.valueOf(kind.ordinal());
  }

  @Nullable
  private static String getTrueOrNull(boolean value) {
    // False gives null, so launcher.is.service is either absent or "true", never "false".
    return value ? String.valueOf(true) : null;
  }


  //
  // ==========================================================================
  // Process start
  // ==========================================================================
  //

  @NotNull
  private Process doStartProcess(@NotNull JavaCommandLineBuilder builder, @NotNull String processType) throws IOException {
    @NotNull AppName appName = myAppConfig.getAppName();
    @NotNull File dir = myAppFiles.getAppHome();
    // The command is built for the app name with the app home as working directory. The env system
    // properties are passed separately to CmdUtil.executeJava instead of being read from the
    // command list.
    @NotNull List<String> command = builder.build(appName, dir);
    @NotNull Map<String, String> systemProperties = builder.getEnvSystemProperties();
    LOG.debug("Launching " + appName.getName() + processType + " process with command: " + command + " (at path: \"" + dir.getAbsolutePath() + "\", system properties: " + systemProperties + ")" );
    return CmdUtil.executeJava(dir, command, systemProperties);
  }

  //
  // ==========================================================================
  // Status
  // ==========================================================================
  //

  @NotNull
  @Override
  public StatusDescriptor getStatus(boolean isUserAction) {
    // With no connection data, the start flag picks STARTING and its absence picks SHUTTING_DOWN.
    // With connection data, a set exit flag gives SHUTTING_DOWN without contacting the app;
    // otherwise the app is asked.
    if (RuntimeUtil.hasConnectionData(myAppFiles)) {
      if (RuntimeUtil.isExitFlagSet(myAppFiles)) {
        return new StatusDescriptor(Status.SHUTTING_DOWN, null);
      } else {
        Request request = new Request(TransportConstants.STATUS_URL, null);
        // logError is false and a response is required, so an unanswered request becomes a 500
        // from sendCommand and ends up as an error descriptor.
        Response response = sendCommand(request, DEFAULT_TIMEOUT_SECONDS, false, isUserAction, true);
        // This transport signals success with 204 but still returns a body, which holds the
        // serialized status.
        return response.getCode() == HttpURLConnection.HTTP_NO_CONTENT ?
               StatusDescriptor.parse(response.getText()) :
               StatusDescriptor.error("Failed to request status: " + response.getCode() + " " + response.getText());
      }
    }
    return new StatusDescriptor(RuntimeUtil.isStartFlagSet(myAppFiles) ? Status.STARTING : Status.SHUTTING_DOWN, null);
  }

  //
  // ==========================================================================
  // AgentDiagnosticFacade
  // ==========================================================================
  //

  @NotNull
  @Override
  public AgentDiagnosticFacade getDiagnosticFacade() {
    return this;
  }

  @NotNull
  @Override
  public String dumpThreads() throws IOException {
    return doDumpThreads();
  }

  @NotNull
  private String doDumpThreads() throws IOException {
    // jstack gets a 15 second timeout. Any IOException is logged and the method falls through to
    // the application request; that includes a failed pid load and a timeout that exec rethrows as
    // IOException.
    File jstackTool = JavaUtil.findJStackTool();
    if (jstackTool != null) {
      try {
        // we're able to make "jstack" call
        final int pid = RuntimeUtil.loadAppPid(myAppFiles);
        return exec(15, JavaUtil.getJStackToolCommandLine(jstackTool, pid)).trim();
      } catch (IOException e) {
        ExceptionUtil.logStackTrace(LOG, "Failed to call \"jstack\" tool", e);
      }
    }

    // fall back to asking the application for the dump
    return performDumpRequest(TransportConstants.DUMP_THREADS_URL);
  }


  @NotNull
  @Override
  public File dumpThreadsToFile() throws IOException {
    StringWriter writer = new StringWriter();
    PrintWriter printer = new PrintWriter(writer);
    // println adds a line separator after the trimmed dump before the text is saved to the app's
    // thread-dump file.
    printer.println(doDumpThreads());
    printer.flush();
    File file = RuntimeUtil.getAppThreadDumpFile(myAppFiles);
    FileUtil.saveText(file, writer.toString());
    return file;
  }

  @NotNull
  @Override
  public File dumpHeapToFile() throws IOException {
    // The target file comes from RuntimeUtil and its path is handed to jmap. On success that same
    // File is returned, and jmap's stdout is discarded.
    File jmapTool = JavaUtil.findJMapTool();
    if (jmapTool != null) {
      try {
        // we're able to make "jmap" call
        final File file = RuntimeUtil.getAppHeapDumpFile(myAppFiles);
        final int pid = RuntimeUtil.loadAppPid(myAppFiles);
        // A null timeout is passed here, unlike jstack's 15 seconds, and ProcessUtil.runCommand
        // receives it unchanged.
        exec(null, JavaUtil.getJMapToolCommandLine(jmapTool, file, pid));
        return file;
      } catch (IOException e) {
        ExceptionUtil.logStackTrace(LOG, "Failed to call \"jmap\" tool", e);
      }
    }

    // fall back to asking the application for the dump
    return new File(performDumpRequest(TransportConstants.DUMP_HEAP_URL));
  }

  @NotNull
  private String exec(@Nullable Integer timeoutSeconds, @NotNull String... command) throws IOException {
    try {
      ProcessUtil.ExecutionResult executionResult = ProcessUtil.runCommand(timeoutSeconds, command);
      for (String line : executionResult.getStderr()) {
        LOG.error(line);
      }
      return StringUtil.join(executionResult.getStdout(), SystemInfo.EOL);
    } catch (TimeoutException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @NotNull
  private String performDumpRequest(@NotNull String url) throws IOException {
    Request request = new Request(url, null);
    // isResponseRequired is true, so a missing reply becomes a 500 and then an IOException instead
    // of being taken as success.
    Response response = sendCommand(request, DEFAULT_TIMEOUT_SECONDS, false, true, true);
    String text = response.getText();
    if (response.getCode() == HttpURLConnection.HTTP_NO_CONTENT) {
      if (text == null) {
        throw new IOException("Response text is null");
      }
      return text;
    }
    throw new IOException(text);
  }

  //
  // ==========================================================================
  // Attaching
  // ==========================================================================
  //

  @NotNull
  @Override
  public Process attach() throws IOException {
    // The connection data is loaded once, and both clients use its port and token. The attached
    // flag makes the finally block close both clients on any failure, including runtime
    // exceptions. On success, ownership passes to the returned process, whose doDestroy closes
    // them.
    final ConnectionData data = RuntimeUtil.loadConnectionData(myAppFiles);
    final int port = data.getPort();

    final Client stdoutClient = new Client(port);
    final Client stderrClient = new Client(port);
    boolean attached = false;
    try {
      final StateAwareSocketInputStream stdoutStream = stdoutClient.openStream(createAttachRequest(data, false), DEFAULT_TIMEOUT_SECONDS);
      // If this second open fails, closing both clients below also ends the first stream.
      final StateAwareSocketInputStream stderrStream = stderrClient.openStream(createAttachRequest(data, true), DEFAULT_TIMEOUT_SECONDS);
      attached = true;
      return new AttachedProcess(stdoutStream, stderrStream) {
        @Override
        protected void doDestroy() {
          // The streams are finished before their clients are closed.
          stdoutStream.finish();
          stderrStream.finish();
          FileUtil.close(stdoutClient);
          FileUtil.close(stderrClient);
        }
      };
    }
    catch (NoResponseException e) {
      throw new IOException(e.getMessage(), e);
    }
    finally {
      if (!attached) {
        FileUtil.close(stdoutClient);
        FileUtil.close(stderrClient);
      }
    }
  }

  @NotNull
  private static Request createAttachRequest(@NotNull ConnectionData data, boolean stderr) throws IOException {
    // The stderr parameter is sent as "true" or "false" and selects which output stream the server
    // returns.
    Request request = new Request(TransportConstants.ATTACH_URL, Collections.singletonMap(TransportConstants.STDERR_PARAM, String.valueOf(stderr)));
    request.setAuthToken(data.getAuthToken());
    return request;
  }

  //
  // ==========================================================================
  // AgentRestartFacade
  // ==========================================================================
  //

  @NotNull
  @Override
  public AgentRestartFacade getRestartFacade() {
    return this;
  }

  @Override
  public boolean requestRestart(boolean soft) {
    // A soft restart sends a null timeout, while a hard one uses the configured stop timeout.
    // Because isResponseRequired is false, a request that gets no response still counts as success
    // (204).
    Map<String, String> params = Collections.singletonMap(TransportConstants.SOFT_PARAM, String.valueOf(soft));
    Request request = new Request(TransportConstants.RESTART_URL, params);
    Response response = sendCommand(request, soft ? null : myAppConfig.getStopTimeoutSeconds(), true, true, false);
    return response.getCode() == HttpURLConnection.HTTP_NO_CONTENT;
  }

  @Override
  public boolean killForRestart() {
    // Delegates to the kill logic inherited from BaseAgent.
    return doKill();
  }

  @Override
  protected boolean doStop(boolean soft) {
    // Works like requestRestart but targets STOP_URL, so a stop that gets no response also returns
    // true.
    Map<String, String> params = Collections.singletonMap(TransportConstants.SOFT_PARAM, String.valueOf(soft));
    Request request = new Request(TransportConstants.STOP_URL, params);
    Response response = sendCommand(request, soft ? null : myAppConfig.getStopTimeoutSeconds(), true, true, false);
    return response.getCode() == HttpURLConnection.HTTP_NO_CONTENT;
  }

  //
  // ==========================================================================
  // Commands
  // ==========================================================================
  //

  @NotNull
  private Response sendCommand(@NotNull Request request,
                               @Nullable Integer timeoutSeconds,
                               boolean logError,
                               boolean isUserAction,
                               boolean isResponseRequired) {
    // Connection data is reloaded each time and its token is set on the request before sending. No
    // Exception reaches the caller; it becomes a Response instead. The client is closed in finally
    // whether the send succeeded or not.
    Client client = null;
    ConnectionData data = null;
    try {
      data = RuntimeUtil.loadConnectionData(myAppFiles);

      request.setAuthToken(data.getAuthToken());
      client = new Client(data.getPort());
      return client.send(request, timeoutSeconds);
    }
    catch (NoResponseException e) {
      // Without a required response, silence becomes a 204 with null text, which callers read as
      // success.
      if (isResponseRequired) {
        logFailure(request, data, logError, isUserAction, e);
        return new Response(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
      }
      return new Response(HttpURLConnection.HTTP_NO_CONTENT, null);
    }
    catch (Exception e) {
      // data is still null here if loading the connection data itself failed, and logFailure then
      // leaves the port out of the message.
      logFailure(request, data, logError, isUserAction, e);
      return new Response(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
    }
    finally {
      FileUtil.close(client);
    }
  }

  private void logFailure(@NotNull Request request, @Nullable ConnectionData data, boolean logError, boolean isUserAction, @NotNull Exception e) {
    // Only the message text depends on data; logError and isUserAction are passed on to
    // ExceptionUtil.logCommandFailure unchanged.
    ExceptionUtil.logCommandFailure(LOG, "Failed to send command \"" + request.getURL() + "\"" +
                                         (data == null ? "" : " to 127.0.0.1:" + data.getPort()) +
                                         " (params: " + request.getParams() + ")" +
                                         ": " + e.getMessage(), e, logError, isUserAction);
  }
}
