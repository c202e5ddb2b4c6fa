/*
 * Builds and starts the Java processes of an application, then controls the running application
 * through a local client. The client's port and auth token are loaded from connection data kept in
 * the app files. Start and configuration both use one shared command-line builder: app JVM
 * options, launcher system properties that differ from their defaults, and program arguments, with
 * the process run in the app home. Status, stop, restart and dump requests go through sendCommand,
 * which turns every failure into a Response with code 500, or 204 when no response is required.
 * Dumps try the JDK jstack or jmap tool on the stored pid first and fall back to asking the
 * application.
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
 * Serves as its own diagnostic and restart facade, so both getters return this instance.
 */
public class JavaAgent extends BaseAgent implements AgentDiagnosticFacade, AgentRestartFacade {

  /**
   * Passed as the entry point key when building the configuration command line.
   */
  @NotNull
  public static final String APP_CONFIGURATOR_CLASS_SIMPLE_NAME = "AppConfigurator";

  /**
   * Passed as the entry point key when building the normal start command line.
   */
  @NotNull
  public static final String APP_STARTER_CLASS_SIMPLE_NAME = "AppStarter";

  @NotNull
  private final Logger LOG = Logger.getLogger(JavaAgent.class);

  @NotNull
  private final LauncherJavaConfig myLauncherConfig;

  @NotNull
  private final AppConfig myAppConfig;

  public JavaAgent(@NotNull LauncherJavaConfig launcherConfig, @NotNull AppConfig appConfig,
                   @NotNull AppFilesEx appFiles) {
    super(appFiles);
    myLauncherConfig = launcherConfig;
    myAppConfig = appConfig;
  }

  @Override
  @Nullable
  public Process startConfigureProcess(@NotNull Arguments args) throws IOException, InvalidJvmOptionException {
    // The configuration process is logged as "<app name> configuration process", since the type
    // string starts with a space.
    JavaCommandLineBuilder builder = createConfigureCommandLineBuilder(args);
    return doStartProcess(builder, " configuration");
  }

  @NotNull
  public JavaCommandLineBuilder createConfigureCommandLineBuilder(@NotNull Arguments args)
    throws IOException, InvalidJvmOptionException {
    // A null start kind means launcher.start.kind is never added for configuration, and javaw is
    // always used.
    JavaCommandLineBuilder builder = createCommonCommandLineBuilder(args, APP_CONFIGURATOR_CLASS_SIMPLE_NAME, null);
    builder.setUseJavaw(true);
    return builder;
  }

  @Override
  @NotNull
  public Process startProcess(@NotNull Arguments args, @NotNull StartKind startKind) throws IOException, InvalidJvmOptionException {
    JavaCommandLineBuilder builder = createStartCommandLineBuilder(args, startKind);
    return doStartProcess(builder, "");
  }

  @NotNull
  public JavaCommandLineBuilder createStartCommandLineBuilder(@NotNull Arguments args, @NotNull StartKind startKind)
    throws IOException, InvalidJvmOptionException {
    JavaCommandLineBuilder builder = createCommonCommandLineBuilder(args, APP_STARTER_CLASS_SIMPLE_NAME, startKind);
    // Only a synchronous run from a console uses java, while the configuration process always uses javaw.
    builder.setUseJavaw(!args.isConsole());
    return builder;
  }

  @NotNull
  private JavaCommandLineBuilder createCommonCommandLineBuilder(@NotNull Arguments args, @NotNull String entryPointKey,
                                                                @Nullable StartKind startKind)
    throws IOException, InvalidJvmOptionException {
    // The builder is tied to the app home, the wrapper lib folder and the chosen entry point key.
    JavaCommandLineBuilder builder =
        new JavaCommandLineBuilder(myAppFiles.getAppHome(), myAppFiles.getAppWrapperLibFolder(), entryPointKey);

    // App JVM options are read first; their own system properties are added at the end, after the
    // launcher.* properties.
    JvmOptions appJvmOptions = readAppJvmOptions(args);
    builder.addJvmOptions(appJvmOptions.getJvmOptions());
    builder.setDebugOptionsIfSpecified();
    builder.passAgentSystemPropertiesThrough();
    builder.passLauncherSystemPropertiesThrough();

    // The app home is always passed, as an absolute path; each property after it is passed only
    // when it differs from its default, e.g. a base dir of "." yields null and is skipped.
    builder.addEnvSystemProperty("launcher.app.home", myAppFiles.getAppHome().getAbsolutePath());
    builder.addEnvSystemPropertyIfNotNull("launcher.app.name", nonDefaultOrNull(myAppConfig.getAppName().getName(), "application"));
    builder.addEnvSystemPropertyIfNotNull("launcher.base.dir", nonDefaultOrNull(myAppConfig.getBaseDirPath(), "."));
    builder.addEnvSystemPropertyIfNotNull("launcher.app.conf.dir",
                                          nonDefaultOrNull(myAppFiles.getAppConfigRawPath(), "conf"));
    builder.addEnvSystemPropertyIfNotNull("launcher.app.lib.dir",
                                          nonDefaultOrNull(myAppConfig.getAppLibDirPath(), "lib"));
    builder.addEnvSystemPropertyIfNotNull("launcher.app.logs.dir",
                                          nonDefaultOrNull(myAppConfig.getAppLogsDirPath(), "logs"));
    builder.addEnvSystemPropertyIfNotNull("launcher.logs.dir",
                                          nonDefaultOrNull(myAppConfig.getLauncherLogsDirPath(), "."));
    // The log level is sent by enum name, and only when it is not
    // TransportConstants.DEFAULT_LOG_LEVEL.
    builder.addEnvSystemPropertyIfNotNull("launcher.log.level", getLogLevelName(args));
    builder.addEnvSystemPropertyIfNotNull("launcher.is.service", getTrueOrNull(args.isStartedFromService()));
    builder.addEnvSystemPropertyIfNotNull("launcher.start.kind", getStartKindOrdinal(startKind));
    builder.addEnvSystemProperties(appJvmOptions.getEnvSystemProperties());

    // Program arguments come in a fixed order: wrapper class name, then wrapper arguments, then
    // the user's application arguments.
    builder.addProgramArg(myLauncherConfig.getAppWrapperClassName());
    builder.addProgramArgs(myLauncherConfig.getAppWrapperArgs());
    builder.addProgramArgs(args.getApplicationArguments());
    return builder;
  }

  @NotNull
  public JvmOptions readAppJvmOptions(@NotNull Arguments args)
    throws IOException, InvalidJvmOptionException {
    // A new reader is created on every call, using the current app files and app config.
    return new JvmOptionsReader(myAppFiles, myAppConfig).readAppJvmOptions(args);
  }

  @Nullable
  private static String nonDefaultOrNull(@Nullable String value, @NotNull String defaultValue) {
    // Returns null when the value equals the default, so the property is dropped: ("conf", "conf")
    // gives null, ("myconf", "conf") gives "myconf", and a null value stays null.
    return defaultValue.equals(value) ? null : value;
  }

  @Nullable
  private static String getLogLevelName(@NotNull Arguments args) {
    LogLevel logLevel = args.getLogLevel();
    return logLevel == TransportConstants.DEFAULT_LOG_LEVEL ? null : logLevel.name();
  }

  @Nullable
  private static String getStartKindOrdinal(@Nullable StartKind startKind) {
    // Sends the enum ordinal as text, so the value depends on StartKind's declaration order; a
    // null kind or the default kind yields null and nothing is sent.
    return startKind == null || startKind == TransportConstants.DEFAULT_START_KIND ? null : String.valueOf(startKind.ordinal());
  }

  @Nullable
  private static String getTrueOrNull(boolean value) {
    // False gives null, so the property is left out rather than set to "false".
    return value ? String.valueOf(true) : null;
  }

  @NotNull
  private Process doStartProcess(@NotNull JavaCommandLineBuilder builder, @NotNull String processType) throws IOException {
    AppName appName = myAppConfig.getAppName();
    File appHome = myAppFiles.getAppHome();
    // build runs before getEnvSystemProperties is read, and both feed the log line and the
    // launched process.
    List<String> cmdLine = builder.build(appName, appHome);
    Map<String, String> envSystemProperties = builder.getEnvSystemProperties();

    LOG.debug("Launching " + appName.getName() + processType + " process with command: " + cmdLine +
              " (at path: \"" + appHome.getAbsolutePath() + "\"" + ", system properties: " + envSystemProperties + ")");

    return CmdUtil.executeJava(appHome, cmdLine, envSystemProperties);
  }

  @Override
  @NotNull
  public StatusDescriptor getStatus(boolean isUserAction) {
    // With no connection data the app is not reachable: the start flag decides between STARTING
    // and SHUTTING_DOWN. A set exit flag also means SHUTTING_DOWN, and in both cases the app is
    // not contacted.
    if (!RuntimeUtil.hasConnectionData(myAppFiles)) {
      return new StatusDescriptor(RuntimeUtil.isStartFlagSet(myAppFiles) ? Status.STARTING : Status.SHUTTING_DOWN, null);
    } else if (RuntimeUtil.isExitFlagSet(myAppFiles)) {
      return new StatusDescriptor(Status.SHUTTING_DOWN, null);
    }

    Request request = new Request("/status", null);
    // A response is required here, so silence becomes a 500; errors are not forced to error level.
    Response response = sendCommand(request, DEFAULT_TIMEOUT_SECONDS, false, isUserAction, true);

    // Only 204 counts as success and its text is parsed; any other code, including the 500 built
    // by sendCommand, becomes an error descriptor carrying the code and text.
    return response.getCode() == HttpURLConnection.HTTP_NO_CONTENT ? StatusDescriptor.parse(response.getText()) :
           StatusDescriptor.error("Failed to request status: " + response.getCode() + " " + response.getText());
  }

  @Override
  @NotNull
  public AgentDiagnosticFacade getDiagnosticFacade() {
    return this;
  }

  @Override
  @NotNull
  public AgentRestartFacade getRestartFacade() {
    return this;
  }

  @Override
  @NotNull
  public String dumpThreads() throws IOException {
    return doDumpThreads();
  }

  @NotNull
  private String doDumpThreads() throws IOException {
    // jstack gets 15 seconds against the stored pid. Any IOException, including a timeout turned
    // into one by exec, is logged and the code falls through to the request.
    File jstack = JavaUtil.findJStackTool();
    if (jstack != null) {
      try {
        return exec(15, JavaUtil.getJStackToolCommandLine(jstack, RuntimeUtil.loadAppPid(myAppFiles))).trim();
      } catch (IOException e) {
        ExceptionUtil.logStackTrace(LOG, "Failed to call \"jstack\" tool", e);
      }
    }
    // fall back to asking the running application itself
    return performDumpRequest("/dumpThreads");
  }

  @Override
  @NotNull
  public File dumpThreadsToFile() throws IOException {
    // println adds a line separator after the dump text before it is saved to the thread dump
    // file.
    StringWriter buf = new StringWriter();
    PrintWriter pw = new PrintWriter(buf);
    pw.println(doDumpThreads());
    pw.flush();

    File file = RuntimeUtil.getAppThreadDumpFile(myAppFiles);
    FileUtil.saveText(file, buf.toString());
    return file;
  }

  @Override
  @NotNull
  public File dumpHeapToFile() throws IOException {
    // jmap runs with no timeout and writes straight to the heap dump file; on failure the request
    // below is used instead.
    File jmap = JavaUtil.findJMapTool();
    if (jmap != null) {
      try {
        File file = RuntimeUtil.getAppHeapDumpFile(myAppFiles);
        exec(null, JavaUtil.getJMapToolCommandLine(jmap, file, RuntimeUtil.loadAppPid(myAppFiles)));
        return file;
      } catch (IOException e) {
        ExceptionUtil.logStackTrace(LOG, "Failed to call \"jmap\" tool", e);
      }
    }
    // The response text from the app is taken as the path of the dump file it wrote.
    return new File(performDumpRequest("/dumpHeap"));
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
    // Counts as a user action and requires a response, so no answer yields a 500 and an exception
    // below.
    Response response = sendCommand(request, DEFAULT_TIMEOUT_SECONDS, false, true, true);
    String text = response.getText();

    // A 204 with null text and any other code both become IOException; for a 500 from sendCommand
    // the message is the original failure's message.
    if (response.getCode() == HttpURLConnection.HTTP_NO_CONTENT) {
      if (text == null) {
        throw new IOException("Response text is null");
      }
      return text;
    } else {
      throw new IOException(text);
    }
  }

  @Override
  @NotNull
  public Process attach() throws IOException {
    final ConnectionData data = RuntimeUtil.loadConnectionData(myAppFiles);
    // Two separate connections to the same port, one per output stream, each opened by its own
    // /attach request.
    final Client stdoutClient = new Client(data.getPort());
    final Client stderrClient = new Client(data.getPort());
    boolean attached = false;
    try {
      final StateAwareSocketInputStream stdoutStream = stdoutClient.openStream(
          createAttachRequest(data, false), DEFAULT_TIMEOUT_SECONDS);
      final StateAwareSocketInputStream stderrStream = stderrClient.openStream(
          createAttachRequest(data, true), DEFAULT_TIMEOUT_SECONDS);
      // Set only after both streams are open, so the finally block closes the clients only on
      // failure.
      attached = true;
      return new AttachedProcess(stdoutStream, stderrStream) {
        @Override
        protected void doDestroy() {
          stdoutStream.finish();
          stderrStream.finish();
          FileUtil.close(stdoutClient);
          FileUtil.close(stderrClient);
        }
      };
    } catch (NoResponseException e) {
      // A NoResponseException is rethrown as IOException; other IOExceptions propagate unchanged.
      throw new IOException(e.getMessage(), e);
    } finally {
      // A failed open closes both connections, which also ends a stream already opened.
      if (!attached) {
        FileUtil.close(stdoutClient);
        FileUtil.close(stderrClient);
      }
    }
  }

  @NotNull
  private static Request createAttachRequest(@NotNull ConnectionData data, boolean stderr) throws IOException {
    // The stderr parameter is "true" or "false" and chooses which output the connection receives.
    Request request = new Request("/attach", Collections.singletonMap("stderr", String.valueOf(stderr)));
    request.setAuthToken(data.getAuthToken());
    return request;
  }

  @Override
  public boolean requestRestart(boolean soft) {
    Request request = new Request("/restart", Collections.singletonMap("soft", String.valueOf(soft)));
    // A soft restart passes no timeout; a hard one waits up to the configured stop timeout. No
    // response is required, so silence counts as success.
    Response response = sendCommand(request, soft ? null : myAppConfig.getStopTimeoutSeconds(), true, true, false);
    return response.getCode() == HttpURLConnection.HTTP_NO_CONTENT;
  }

  @Override
  public boolean killForRestart() {
    // Delegates to the base agent's kill.
    return doKill();
  }

  @Override
  protected boolean doStop(boolean soft) {
    Request request = new Request("/stop", Collections.singletonMap("soft", String.valueOf(soft)));
    // Same as a restart: soft passes no timeout, hard uses the stop timeout, and a missing
    // response still returns true.
    Response response = sendCommand(request, soft ? null : myAppConfig.getStopTimeoutSeconds(), true, true, false);
    return response.getCode() == HttpURLConnection.HTTP_NO_CONTENT;
  }

  @NotNull
  private Response sendCommand(@NotNull Request request, @Nullable Integer timeoutSeconds, boolean logError, boolean isUserAction,
                               boolean isResponseRequired) {
    // Declared outside the try so the catch blocks and finally can use them; data stays null if
    // loading connection data fails, and the log then omits the address.
    ConnectionData data = null;
    Client client = null;
    try {
      data = RuntimeUtil.loadConnectionData(myAppFiles);
      // The auth token from the current connection data is set on each request before it is sent.
      request.setAuthToken(data.getAuthToken());
      client = new Client(data.getPort());
      return client.send(request, timeoutSeconds);
    } catch (NoResponseException e) {
      if (isResponseRequired) {
        logFailure(request, data, logError, isUserAction, e);
        return new Response(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
      } else {
        // a missing response counts as success when none is required
        return new Response(HttpURLConnection.HTTP_NO_CONTENT, null);
      }
    } catch (Exception e) {
      logFailure(request, data, logError, isUserAction, e);
      return new Response(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
    } finally {
      // The client is closed on every path, success or failure.
      FileUtil.close(client);
    }
  }

  private void logFailure(@NotNull Request request, @Nullable ConnectionData data, boolean logError, boolean isUserAction,
                          @NotNull Exception e) {
    ExceptionUtil.logCommandFailure(LOG, "Failed to send command \"" + request.getURL() + "\"" +
                                    (data == null ? "" : " to 127.0.0.1:" + data.getPort()) + " (params: " +
                                    request.getParams() + "): " + e.getMessage(), e, logError, isUserAction);
  }
}
