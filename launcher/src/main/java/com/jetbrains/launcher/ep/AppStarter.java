/*
 * Starts the wrapped application in this process and runs a local control server that answers
 * status, thread-dump, heap-dump, console-attach, restart and stop requests. main builds an
 * AppStarter and calls start(), whose doStart saves the process ID, loads any restart state,
 * starts the server, hands control to the RunningService and then watches runtime files; a
 * non-null exit code from that path ends the process. Each shutdown path in this class (server
 * requests, a deleted runtime file, the exit flag, the Destroyer step, requestRestart) goes
 * through doRequestShutdown, which runs the service's shutdown on its own thread and then exits
 * with the resulting code. The shared myShutdown event ties these together: its start() decides
 * whether a shutdown thread is launched, and its finish() in doShutdown releases the handlers and
 * the Destroyer step that wait on it.
 */
package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.AppWrapperArguments;
import com.jetbrains.launcher.BaseApplicationContext;
import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.Initializer;
import com.jetbrains.launcher.JLThread;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.ShutdownContextImpl;
import com.jetbrains.launcher.ShutdownService;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.ShutdownException;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.launcher.exceptions.StatusException;
import com.jetbrains.launcher.transport.Request;
import com.jetbrains.launcher.transport.RequestHandler;
import com.jetbrains.launcher.transport.Response;
import com.jetbrains.launcher.transport.ResponseWriter;
import com.jetbrains.launcher.transport.Server;
import com.jetbrains.launcher.transport.StateAwareSocketOutputStream;
import com.jetbrains.launcher.transport.TransportConstants;
import com.jetbrains.launcher.util.ConsoleProxy;
import com.jetbrains.launcher.util.Event;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.ProcessUtil;
import com.jetbrains.launcher.util.PropertiesUtil;
import com.jetbrains.launcher.util.RuntimeUtil;
import com.jetbrains.launcher.util.SystemUtil;
import com.jetbrains.launcher.util.ThreadUtil;
import com.jetbrains.launcher.util.TimeoutException;
import com.jetbrains.launcher.util.WaitFor;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves as startup, status and shutdown context for the RunningService, passing itself to start,
 * getStatus and, through getShutdownService, as the shutdown service.
 */
@SuppressWarnings(value = "MethodParameterOfConcreteClass")
public class AppStarter extends BaseApplicationContext implements StartupContext, ShutdownService, StatusContext {

    /**
     * Tracks shutdown progress: doRequestShutdown launches a shutdown thread only when start()
     * returns true, and doShutdown calls finish() in a finally block, which releases callers
     * blocked in waitFor() and the attach handler that polls isFinished().
     */
    @NotNull private final Event.LastingEvent         myShutdown = new Event.LastingEvent();
    /**
     * Created by the arguments in the constructor with this instance as its context, so it exists
     * before any startup step runs.
     */
    @NotNull private final RunningService             myRunningService;
    /**
     * Set only when this start is a restart and the restart.state file existed; otherwise it stays
     * null and getRestartState returns null.
     */
    @Nullable private      Map<String, String> myRestartState;

    /**
     * When start returns null nothing exits here, and the process later ends through the shutdown
     * thread; a non-null code from start ends the process with that code's value.
     */
    public static void main(@NotNull final String[] args) {
        final AppExitCode errorCode = Initializer.runWithContext(new Initializer.ApplicationProcess() {
            @Nullable
            public AppExitCode run() {
                return new AppStarter(new AppWrapperArguments(args)).start();
            }
        });

        if (errorCode != null) {
            SystemUtil.exit(errorCode.getValue());
        }
    }

    private AppStarter(@NotNull final AppWrapperArguments args) {
        super(args);
        myRunningService = args.createRunningService(this);
    }

    /**
     * Wraps doStart with debug logging: null means the application started, and any code means
     * startup failed with that code.
     */
    @Nullable
    private AppExitCode start() {
        final AppName appName = getAppName();

        myArgs.getLogger().debug("Starting " + appName.getName() + "...");
        final AppExitCode appExitCode = doStart();
        if (appExitCode == null) {
            myArgs.getLogger().debug(appName.getCapitalizedName() + " was started");
        }
        else {
            myArgs.getLogger().debug(appName.getCapitalizedName() + " failed to start with exit code " + appExitCode);
        }
        return appExitCode;
    }

    /**
     * Each failing step logs and returns at once, so later steps are skipped. The restart state is
     * loaded before the service starts, and the server and the Destroyer step are in place before
     * myRunningService.start runs, so a stop request or process teardown can reach the service.
     */
    @Nullable
    private AppExitCode doStart() {
        try {
            // An IOException here is reported as a failure to determine the PID and maps to
            // RESTART_ERROR, like the other setup failures below.
            RuntimeUtil.saveAppPid(getAppFiles(), ProcessUtil.getCurrentPid());
        }
        catch (IOException e) {
            myArgs.getLogger().internalError("Failed to determine the current process ID", e);
            return AppExitCode.RESTART_ERROR;
        }

        try {
            // Runs before myRunningService.start, so getRestartState already holds the saved map
            // when the service asks for it during startup.
            readRestartStateIfNeeded();
        }
        catch (IOException e) {
            myArgs.getLogger().internalError("Failed to read the " + getAppName().getName() + " restart state", e);
            return AppExitCode.RESTART_ERROR;
        }

        // Initialized before the server starts, because the attach handler registers listeners on
        // ConsoleProxy as soon as requests arrive.
        ConsoleProxy.init();

        try {
            startServer();
        }
        catch (IOException e) {
            myArgs.getLogger().internalError("Failed to start application wrapper server", e);
            return AppExitCode.RESTART_ERROR;
        }

        // During teardown this step requests a normal EXIT and blocks until doShutdown has
        // finished. As a result, the running service is shut down before teardown continues, and
        // the wait also covers a shutdown that was started earlier.
        Destroyer.get().addStep(new Runnable() {
            @Override
            public void run() {
                //noinspection ConstantConditions
                requestShutdown(AppExitCode.EXIT);
                myShutdown.waitFor();
            }
        });

        try {
            // A StartupException supplies its own exit code. Any other Throwable is logged as an
            // internal error and mapped to RESTART_ERROR.
            myRunningService.start(this);
        }
        catch (StartupException e) {
            myArgs.getLogger().appError(e);
            return e.getExitCode();
        }
        catch (Throwable e) {
            myArgs.getLogger().internalError("Failed to start " + getAppName().getName(), e);
            return AppExitCode.RESTART_ERROR;
        }

        // Reached only after a successful start, so runtime files are watched only while the
        // service is up.
        startRuntimeFilesMonitoring();
        return null;
    }

    /**
     * Registers one handler per transport URL, starts the server, then publishes its connection
     * data and clears the start flag; if the exit flag is already set by then, an EXIT shutdown is
     * requested at once.
     */
    private void startServer() throws IOException {
        final Server server = new Server("Application Wrapper Server", myArgs.getLogger());
        // Registered before any handler or server.start, so teardown also shuts the server down
        // when a later step throws.
        Destroyer.get().addStep(new Runnable() {
            @Override
            public void run() {
                server.shutdown();
            }
        });

        server.addFrequentUrl(TransportConstants.STATUS_URL);
        server.addHandler(TransportConstants.STATUS_URL, new RequestHandler() {
            @Override
            public void processRequest(@NotNull final Request request, @NotNull final ResponseWriter responseWriter) throws IOException {
                try {
                    // A StatusException's message becomes the error body. Any other Throwable is
                    // also logged, and its toString() is sent instead.
                    final StatusDescriptor status = myRunningService.getStatus(AppStarter.this);
                    responseWriter.write(new Response(TransportConstants.RESPONSE_CODE_OK, status.asString()));
                }
                catch (StatusException e) {
                    responseWriter.write(new Response(TransportConstants.RESPONSE_CODE_ERROR, e.getMessage()));
                }
                catch (Throwable e) {
                    myArgs.getLogger().appError(e);
                    responseWriter.write(new Response(TransportConstants.RESPONSE_CODE_ERROR, e.toString()));
                }
            }
        });

        server.addHandler(TransportConstants.DUMP_THREADS_URL, new RequestHandler() {
            @Override
            public void processRequest(@NotNull final Request request, @NotNull final ResponseWriter responseWriter) throws IOException {
                try {
                    responseWriter.write(new Response(TransportConstants.RESPONSE_CODE_OK, getDiagnosticService().dumpThreads()));
                }
                catch (Throwable e) {
                    myArgs.getLogger().internalError("Failed to dump " + getAppName().getName() + " threads", e);
                    responseWriter.write(new Response(TransportConstants.RESPONSE_CODE_ERROR, e.toString()));
                }
            }
        });

        server.addHandler(TransportConstants.DUMP_HEAP_URL, new RequestHandler() {
            @Override
            public void processRequest(@NotNull final Request request, @NotNull final ResponseWriter responseWriter) throws IOException {
                try {
                    // On success the response body is the absolute path of the dump file. An
                    // IOException sends its message, and any other Throwable sends its toString().
                    final File file = getDiagnosticService().dumpHeapToFile();
                    responseWriter.write(new Response(TransportConstants.RESPONSE_CODE_OK, file.getAbsolutePath()));
                }
                catch (IOException e) {
                    myArgs.getLogger().internalError("Failed to dump " + getAppName().getName() + " memory heap", e);
                    responseWriter.write(new Response(TransportConstants.RESPONSE_CODE_ERROR, e.getMessage()));
                }
                catch (Throwable e) {
                    myArgs.getLogger().internalError("Failed to dump " + getAppName().getName() + " memory heap", e);
                    responseWriter.write(new Response(TransportConstants.RESPONSE_CODE_ERROR, e.toString()));
                }
            }
        });

        server.addCriticalUrl(TransportConstants.ATTACH_URL);
        server.addHandler(TransportConstants.ATTACH_URL, new RequestHandler() {
            @Override
            public void processRequest(@NotNull final Request request, @NotNull final ResponseWriter responseWriter) throws IOException {
                // Boolean.parseBoolean yields true only for "true" ignoring case, so a missing
                // parameter selects the stdout side (false) when the listener is registered.
                final boolean stderr = Boolean.parseBoolean(request.getParams().get(TransportConstants.STDERR_PARAM));

                // The OK_STREAM response hands back the client socket, which is then wrapped to
                // carry console output for as long as the wait below lasts.
                final Socket socket = responseWriter.write(new Response(TransportConstants.RESPONSE_CODE_OK_STREAM, null));
                final StateAwareSocketOutputStream stream = new StateAwareSocketOutputStream(socket, "Request: " + request.describe());

                ConsoleProxy.addListener(stderr, stream.getOutputStream());
                try {
                    // stream console output until shutdown finishes or the client disconnects
                    new WaitFor<RuntimeException>(null) {
                        @Override
                        protected boolean condition() {
                            return myShutdown.isFinished() || stream.isClosed();
                        }
                    };
                }
                catch (TimeoutException ignored) {
                    // ignore timeout
                }
                catch (InterruptedException ignored) {
                    // ignore interruption
                }
                finally {
                    // Runs on every exit from the wait, including timeout and interruption, so the
                    // listener never stays attached to a finished stream.
                    ConsoleProxy.removeListener(stderr, stream.getOutputStream());
                    stream.finish();
                }
            }
        });

        server.addCriticalUrl(TransportConstants.RESTART_URL);
        server.addHandler(TransportConstants.RESTART_URL, new RequestHandler() {
            @Override
            public void processRequest(@NotNull final Request request, @NotNull final ResponseWriter responseWriter) throws IOException {
                // soft is parsed like stderr above, so it defaults to false. The OK response is
                // written only after myShutdown has finished, so it follows the completion of the
                // service's shutdown.
                final boolean soft = Boolean.parseBoolean(request.getParams().get(TransportConstants.SOFT_PARAM));
                //noinspection ConstantConditions
                requestShutdown(AppExitCode.RESTART, soft);
                myShutdown.waitFor();
                responseWriter.write(new Response(TransportConstants.RESPONSE_CODE_OK, null));
            }
        });

        server.addCriticalUrl(TransportConstants.STOP_URL);
        server.addHandler(TransportConstants.STOP_URL, new RequestHandler() {
            @Override
            public void processRequest(@NotNull final Request request, @NotNull final ResponseWriter responseWriter) throws IOException {
                // Same flow as restart, but requests EXIT instead of RESTART.
                final boolean soft = Boolean.parseBoolean(request.getParams().get(TransportConstants.SOFT_PARAM));
                //noinspection ConstantConditions
                requestShutdown(AppExitCode.EXIT, soft);
                myShutdown.waitFor();
                responseWriter.write(new Response(TransportConstants.RESPONSE_CODE_OK, null));
            }
        });

        server.start();

        // Connection data is written only once the server is running, and only then is the start
        // flag cleared.
        RuntimeUtil.saveConnectionData(getAppFiles(), server.getConnectionData());
        RuntimeUtil.removeStartFlag(getAppFiles());

        // Handles an exit flag that was set while startup was still in progress, by requesting
        // EXIT immediately after the server is up.
        if (RuntimeUtil.isExitFlagSet(getAppFiles())) {
            requestShutdown(AppExitCode.EXIT);
        }
    }

    /**
     * The file list is computed once. The thread checks every file, sleeps 5000 ms and repeats
     * until the Destroyer reports it is destroying, so a missing file is noticed within about five
     * seconds.
     */
    private void startRuntimeFilesMonitoring() {
        final List<File> runtimeFiles = RuntimeUtil.getRuntimeFilesToMonitor(getAppFiles());
        JLThread.start("Runtime Files Monitoring", true, new Runnable() {
            @Override
            public void run() {
                final Destroyer destroyer = Destroyer.get();
                while (!destroyer.isDestroying()) {
                    for (File runtimeFile : runtimeFiles) {
                        checkRuntimeFile(runtimeFile);
                    }
                    ThreadUtil.sleep(5000L);
                }
            }
        });
    }

    /**
     * A missing path, or a path that is not a regular file, triggers an EXIT request on every pass
     * while the condition lasts. Only the call for which myShutdown.start() returns true launches
     * a shutdown.
     */
    private void checkRuntimeFile(@NotNull final File runtimeFile) {
        if (!runtimeFile.isFile()) {
            myArgs.getLogger().internalError("Runtime file was deleted: " + runtimeFile.getAbsolutePath());
            myArgs.getLogger().internalError("Requesting shutdown...");
            requestShutdown(AppExitCode.EXIT);
        }
    }

    /**
     * The state is loaded only for a restart start kind with an existing file. The file is deleted
     * in every case, so a stale state cannot carry into a later restart, and a failed delete is
     * only logged.
     */
    private void readRestartStateIfNeeded() throws IOException {
        final File restartStateFile = getRestartStateFile();

        if (getStartKind().isRestart() && restartStateFile.isFile()) {
            final Properties properties = new Properties();
            PropertiesUtil.loadFromFile(properties, restartStateFile);
            myRestartState = PropertiesUtil.toMap(properties);
        }

        if (!FileUtil.delete(restartStateFile)) {
            myArgs.getLogger().internalError("Failed to delete the " + getAppName().getName() + " restart state file");
        }
    }

    @NotNull
    public StartKind getStartKind() {
        return myArgs.getStartKind();
    }

    @Nullable
    public Map<String, String> getRestartState() {
        // Returns an unmodifiable view, so callers cannot change the stored map.
        return myRestartState == null ? null : Collections.unmodifiableMap(myRestartState);
    }

    @NotNull
    public ShutdownService getShutdownService() {
        return this;
    }

    @Override
    public void requestShutdown(@NotNull final AppExitCode exitCode) {
        requestShutdown(exitCode, false);
    }

    public void requestShutdown(@NotNull final AppExitCode exitCode, final boolean soft) {
        doRequestShutdown(exitCode, null, soft);
    }

    /**
     * Saves the map as properties in restart.state, which readRestartStateIfNeeded loads on the
     * next restart start; for example, {"mode":"safe"} is stored as mode=safe. A save failure is
     * only logged, and the RESTART is still requested.
     */
    public void requestRestart(@NotNull final Map<String, String> restartState) {
        try {
            final Properties properties = new Properties();
            properties.putAll(restartState);
            PropertiesUtil.saveToFile(properties, getRestartStateFile());
        }
        catch (IOException e) {
            myArgs.getLogger().internalError("Failed to save the " + getAppName().getName() + " restart state", e);
        }

        doRequestShutdown(AppExitCode.RESTART, restartState, false);

    }

    /**
     * Returns without waiting. When myShutdown.start() returns true, it clears the start flag and
     * runs doShutdown on a thread named after the application, and that thread then exits the
     * process with the code doShutdown returns.
     */
    private void doRequestShutdown(@NotNull final AppExitCode exitCode, @Nullable final Map<String, String> restartState, final boolean soft) {
        if (myShutdown.start()) {
            myArgs.getLogger().debug("Shutdown requested (exitCode: " + exitCode + ", soft: " + soft + ", restartState: " + restartState + ")");

            RuntimeUtil.removeStartFlag(getAppFiles());

            JLThread.start(getAppName().getCapitalizedName() + " Shutdown", false, new Runnable() {
                @Override
                public void run() {
                    SystemUtil.exit(doShutdown(exitCode, restartState, soft).getValue());
                }
            });
        }
    }

    /**
     * A fixed file in the launcher logs folder, shared by requestRestart (writer) and
     * readRestartStateIfNeeded (reader and deleter).
     */
    @NotNull
    private File getRestartStateFile() {
        return new File(myArgs.getAppFiles().getLauncherLogsFolder(), "restart.state");
    }

    /**
     * The service's returned code is used when shutdown succeeds, and a ShutdownException supplies
     * its own code; any other Throwable falls back to the requested code. finish() runs in every
     * case, so waiters are released even when shutdown fails.
     */
    @NotNull
    private AppExitCode doShutdown(@NotNull final AppExitCode exitCode, @Nullable final Map<String, String> restartState, final boolean soft) {
        try {
            return myRunningService.shutdown(new ShutdownContextImpl(myArgs, exitCode, restartState, soft));
        }
        catch (ShutdownException e) {
            myArgs.getLogger().appError(e);
            return e.getExitCode();
        }
        catch (Throwable e) {
            myArgs.getLogger().internalError("Failed to shut " + getAppName().getName() + " down", e);
            return exitCode;
        }
        finally {
            myShutdown.finish();
        }
    }
}
