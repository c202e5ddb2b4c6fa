/*
 * Implements the start command, which launches the application in the background and reports
 * whether it came up. doRun checks the current state, then hands doStart either an embedded
 * launcher (a worker thread running DoStart in this JVM) or an external one (a child launcher
 * process given the Do command). doStart waits until the launcher has ended or the app status
 * reads RUNNING. The LauncherProcess hooks are called in a fixed order: start, beforeWaiting, then
 * onTimeoutException on timeout, afterWaiting in every case, and finally getExitCode.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.Initializer;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ProcessContext;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.ep.MainEmbedded;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.run.AgentDiagnosticFacade;
import com.jetbrains.launcher.run.AgentFacade;
import com.jetbrains.launcher.run.AgentRuntimeHelper;
import com.jetbrains.launcher.run.UpToDateLauncherContext;
import com.jetbrains.launcher.util.DevUtil;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.LauncherExecutor;
import com.jetbrains.launcher.util.LauncherUtil;
import com.jetbrains.launcher.util.ProcessUtil;
import com.jetbrains.launcher.util.TimeoutException;
import com.jetbrains.launcher.util.WaitFor;
import com.jetbrains.launcher.util.java.InvalidJvmOptionException;
import com.jetbrains.launcher.util.process.ConsoleProcessOutputWriter;
import com.jetbrains.launcher.util.process.ProcessHandler;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Start extends BaseSoftModeSupportingCommand {
  @NotNull
  public static final String NAME = "start";

  @NotNull
  private final Logger LOG = Logger.getLogger(Start.class);

  @NotNull
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getOrderId() {
    return "c";
  }

  @NotNull
  @Override
  protected LoggerMode getLoggerMode(@NotNull final Arguments args) {
    return LoggerMode.LAUNCHER;
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
    // A non-null result from Run.checkState ends the command with that code before anything is
    // launched.
    LauncherExitCode exitCode = Run.checkState(context, context.getAppConfig().getAppName(), LOG);
    if (exitCode != null) return exitCode;

    Run.setConsoleCtrlCloseHandlerIfNeeded(context, LOG);

    // The same UpToDateLauncherContext is used for status polling in doStart and, in external
    // mode, for building and stopping the child process.
    final UpToDateLauncherContext upToDateContext = new UpToDateLauncherContext(context);
    if (context.getArguments().isEmbeddedMode()) {
      return doStart(upToDateContext, LOG, new EmbeddedLauncherProcess(context));
    }
    else {
      return doStart(upToDateContext, LOG, new ExternalLauncherProcess(upToDateContext));
    }
  }

  @NotNull
  protected static LauncherExitCode doStart(@NotNull final UpToDateLauncherContext context,
                                            @NotNull final Logger log,
                                            @NotNull final LauncherProcess launcherProcess) throws InitException {
    final AppName appName = context.getAppConfig().getAppName();
    try {
      // Any exception from start, including IOException or InvalidJvmOptionException, ends the
      // command with ERROR without waiting.
      launcherProcess.start();
    }
    catch (Exception ex) {
      log.error("Failed to start " + appName.getName() + " launcher" + ": " + ex);
      return LauncherExitCode.ERROR;
    }

    launcherProcess.beforeWaiting();
    final boolean isDevMode = DevUtil.isDevMode();

    // Soft mode waits Integer.MAX_VALUE seconds. The value is held as a long, so multiplying by
    // 1000 cannot overflow: 2147483647 * 1000 is about 2.1e12 ms. A configured timeout of 120 s
    // becomes 120000 ms.
    final long waitTimeoutSec = isSoft(context.getArguments()) ?
                                Integer.MAX_VALUE :
                                context.getAppConfig().getStartTimeoutSeconds();

    try {
      // WaitFor ends once condition returns true, or throws TimeoutException when the limit passes
      // first.
      new WaitFor<RuntimeException>(waitTimeoutSec * 1000) {
        @Override
        protected boolean condition() {
          // Both an ended launcher and a RUNNING status end the wait. Because of the
          // short-circuit, the status is not queried once the launcher is gone.
          return !launcherProcess.isAlive() ||
                 isAppRunning(context, log, isDevMode);
        }
      };
    }
    catch (TimeoutException ex) {
      // A timeout does not kill the app. It cancels output handling, logs, tries a thread dump and
      // returns NO.
      launcherProcess.onTimeoutException();
      log.error(appName.getCapitalizedName() + " failed to start in " + waitTimeoutSec + " seconds, but is still starting");
      dumpThreadsIfPossible(context.createAgentFacade(), log);
      return LauncherExitCode.NO;
    }
    catch (InterruptedException e) {
      log.debug("Interrupted");
      return LauncherExitCode.INTERRUPTED;
    }
    finally {
      // Runs after a success, a timeout or an interrupt alike, so output handling is always
      // finished.
      launcherProcess.afterWaiting();
    }

    try {
      // An available exit code means the launcher ended, which counts as a failed start.
      // IllegalThreadStateException means it is still alive, so the wait ended because the status
      // read RUNNING.
      final int launcherExitCode = launcherProcess.getExitCode();
      log.error(appName.getCapitalizedName() + " failed to start");
      log.debug("Launcher exit code: " + launcherExitCode);
      return LauncherUtil.getLauncherErrorExitCode(launcherExitCode);
    }
    catch (IllegalThreadStateException ex) {
      log.info(appName.getCapitalizedName() + " is running");
      return LauncherExitCode.OK;
    }
  }

  /**
   * Does nothing when the agent offers no diagnostic facade. A failed dump is only logged as a
   * warning and never affects the exit code.
   */
  protected static void dumpThreadsIfPossible(@NotNull final AgentFacade agentFacade, @NotNull final Logger log) {
    final AgentDiagnosticFacade diagnostic = agentFacade.getDiagnosticFacade();
    if (diagnostic != null) {
      try {
        final File file = diagnostic.dumpThreadsToFile();
        log.info("Threads were dumped to the file: " + file.getAbsolutePath());
      }
      catch (IOException ex) {
        ExceptionUtil.logWarning(log, "Failed to dump threads", ex);
      }
    }
  }

  /**
   * Queries the status afresh on every poll. An InitException counts as not running, so polling
   * goes on instead of aborting the start.
   */
  protected static boolean isAppRunning(@NotNull final UpToDateLauncherContext context,
                                        @NotNull final Logger log,
                                        final boolean isDevMode) {
    try {
      final StatusDescriptor status = context.getStatus(false);
      // The full status text is logged only in dev mode, because this runs on every poll.
      if (isDevMode) log.trace("Status: " + status.asString());
      return status.is(com.jetbrains.launcher.Status.RUNNING);
    }
    catch (InitException e) {
      ExceptionUtil.logWarning(log, "Failed to get " + context.getAppConfig().getAppName().getName() + " status", e);
      return false;
    }
  }

  /**
   * The soft-mode hint comes from getComplexCommandUsageText in the base class.
   */
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext context) {
    printer.print(getName(), "starts " + context.getAppConfig().getAppName().getName() + " in background, " + getComplexCommandUsageText());
  }

  public void printStandaloneUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext context) {
    final String appName = context.getAppConfig().getAppName().getName();
    printer.print(getName(), "starts " + appName + " in background");
    // Matches doStart, where soft mode replaces the configured timeout with Integer.MAX_VALUE
    // seconds.
    printer.print(getName() + " soft", "starts " + appName + " in background softly (timeout is not applied in this case)");

    if (context.getArguments().isJavaApplication()) {
      Run.printAdHocJvmOptionsInfo(false);
    }
  }

  /**
   * Abstracts how the launcher runs, so doStart can drive a child process and an in-process thread
   * through the same calls.
   */
  protected interface LauncherProcess {
    void start() throws IOException, InvalidJvmOptionException;

    boolean isAlive();

    /**
     * Both implementations throw IllegalThreadStateException while the launcher has not finished,
     * and doStart relies on this to detect success.
     */
    int getExitCode() throws IllegalThreadStateException;

    void beforeWaiting();

    void onTimeoutException();

    void afterWaiting();
  }

  /**
   * Runs the launcher as a separate operating-system process and forwards its output to this
   * console.
   */
  private static class ExternalLauncherProcess implements LauncherProcess {
    @NotNull
    private final Logger LOG = Logger.getLogger(ExternalLauncherProcess.class);

    @NotNull
    private final AgentRuntimeHelper myAgentRuntimeHelper;

    @NotNull
    private final UpToDateLauncherContext myContext;

    @Nullable
    private Process myProcess;

    @Nullable
    private ProcessHandler myProcessHandler;

    private ExternalLauncherProcess(@NotNull final UpToDateLauncherContext context) {
      myContext = context;
      myAgentRuntimeHelper = new AgentRuntimeHelper(context);
    }

    @Override
    public void start() throws IOException, InvalidJvmOptionException {
      // The child's command is built from Do.NAME and the current command line.
      final String[] command =
        LauncherUtil.prepareCommand(Do.NAME, myContext.getArguments().getCmdLine());
      myProcess = new LauncherExecutor(myContext).startLauncher(command);
    }

    @Override
    public boolean isAlive() {
      // Returns false before start has created the process.
      return myProcess != null && ProcessUtil.isAlive(myProcess);
    }

    @Override
    public int getExitCode() throws IllegalThreadStateException {
      // The field is read once into a local, so the null check and exitValue use the same
      // reference.
      final Process process = myProcess;
      if (process == null) {
        throw new IllegalThreadStateException();
      }
      return process.exitValue();
    }

    @Override
    public void beforeWaiting() {
      // start must have succeeded first, because the handler is built around the process.
      if (myProcess == null) {
        throw new IllegalStateException();
      }

      // The handler writes the child's output to the console. Its destroy action kills the child,
      // then asks the agent to stop or kill the app.
      myProcessHandler = ProcessHandler
        .builder(myProcess)
        .withListener(new ConsoleProcessOutputWriter())
        .onDestroy(
          new Runnable() {
            @Override
            public void run() {
              final String appName = myContext.getAppConfig().getAppName().getName();
              LOG.info("Destroying " + appName + " process...");
              try {
                myProcess.destroy();

                // Only logs when stopOrKill returns true.
                if (myContext.createAgentFacade().stopOrKill()) {
                  LOG.info("Launcher has terminated " + appName + " process");
                  LOG.info("Launcher is exiting");
                }
              }
              finally {
                // In finally, so afterRun still runs if destroy or stopOrKill throws.
                myAgentRuntimeHelper.afterRun();
              }
            }
          }
        )
        .build();
      // Started before the wait, so child output appears while startup is polled.
      myProcessHandler.start();
    }

    @Override
    public void onTimeoutException() {
      // On timeout the handler is cancelled here and then finished in afterWaiting, since doStart
      // calls both.
      if (myProcessHandler != null) {
        myProcessHandler.cancel();
      }
    }

    @Override
    public void afterWaiting() {
      if (myProcessHandler != null) {
        myProcessHandler.finish();
      }
    }
  }

  /**
   * Runs DoStart on a thread named "main" inside this JVM instead of spawning a process.
   */
  private static class EmbeddedLauncherProcess implements LauncherProcess {
    @NotNull
    private final Thread myThread;

    /**
     * Volatile, so a value written by the worker thread is seen by the polling thread. It stays
     * null until the run returns.
     */
    @Nullable
    private volatile Integer myExitCode;

    public EmbeddedLauncherProcess(@NotNull final LauncherContext context) {
      // Both are read on the constructing thread. The worker then sets up its own child context
      // and destroyer from them before doing any work.
      final ProcessContext parentContext = ProcessContext.get();
      final Destroyer parentDestroyer = Destroyer.get();
      myThread = new Thread(new Runnable() {
        @Override
        public void run() {
          ProcessContext.initChildContext(parentContext);

          final Arguments args = context.getArguments();
          final String[] newCmdLine = LauncherUtil.prepareCommand(Do.NAME, args.getCmdLine());
          MainEmbedded.initThreadPrefix(context.getAppFiles().getAppHome(), newCmdLine);
          Destroyer.initChildDestroyer(parentDestroyer);

          // Written only after runWithContext returns, so a non-null value tells getExitCode that
          // the embedded launcher has finished.
          myExitCode = Initializer.runWithContext(
            new Initializer.LauncherProcess() {
              @NotNull
              @Override
              public LauncherExitCode run() {
                return new DoStart().run(args.withCmdLine(newCmdLine));
              }
            }
          ).getValue();
        }
      }, "main");
    }

    @Override
    public void start() {
      // A Java thread can be started only once, so this object supports a single start.
      myThread.start();
    }

    @Override
    public boolean isAlive() {
      return myThread.isAlive();
    }

    @Override
    public int getExitCode() throws IllegalThreadStateException {
      final Integer exitCode = myExitCode;
      if (exitCode == null) {
        throw new IllegalThreadStateException();
      }
      return exitCode;
    }

    /**
     * There is no separate output stream or handler in embedded mode, so the waiting hooks have
     * nothing to do.
     */
    @Override
    public void beforeWaiting() {
    }

    @Override
    public void onTimeoutException() {
    }

    @Override
    public void afterWaiting() {
    }
  }
}
