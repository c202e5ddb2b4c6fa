/*
 * Wraps a started Process and copies its stdout and stderr, on two background readers, to one
 * ProcessOutputListener, adding an optional prefix at each line start. The constructor closes the
 * child's stdin and registers a Destroyer step; start() must then be called before any output is
 * read. cancel, destroy and finish each remove that step first, then cancel or drain both readers
 * and wait for them; destroy also kills the process. If the step runs instead, it cancels the
 * readers and kills the process unless doNotDestroyProcessOnExit was chosen.
 */
package com.jetbrains.launcher.util.process;

import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.DestroyerStep;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.ProcessUtil;
import com.jetbrains.launcher.util.TimeoutException;
import com.jetbrains.launcher.util.WaitFor;
import com.jetbrains.launcher.util.stream.AbstractAsyncReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessHandler {
  @NotNull
  private final Process myProcess;
  @Nullable
  private final Runnable myProcessDestroyer;
  @NotNull
  private final ProcessHandler.Reader myOutput;
  @NotNull
  private final ProcessHandler.Reader myError;
  @NotNull
  private final DestroyerStep myDestroyerStep;

  @NotNull
  public static ProcessHandler.ProcessHandlerPreBuilder builder(@NotNull Process process) {
    return new ProcessHandler.ProcessHandlerPreBuilder(process);
  }

  /**
   * Both readers are built here but stay idle until start().
   */
  private ProcessHandler(@NotNull Process process, @NotNull final ProcessOutputListener outputListener, @Nullable String stdoutPrefix, @Nullable String stderrPrefix, @Nullable Runnable processDestroyer, boolean destroyProcessOnExit) {
    this.myProcess = process;
    this.myProcessDestroyer = processDestroyer;
    this.myOutput = new ProcessHandler.Reader("Process Output Reader", stdoutPrefix, process.getInputStream()) {
      @Override
      protected void log(@NotNull ProcessOutputPart outputPart) {
        outputListener.output(outputPart);
      }
    };
    this.myError = new ProcessHandler.Reader("Process Error Reader", stderrPrefix, process.getErrorStream()) {
      @Override
      protected void log(@NotNull ProcessOutputPart outputPart) {
        outputListener.error(outputPart);
      }
    };
    // The step captures destroyProcessOnExit, so a false value here leaves the process running
    // when the Destroyer step fires.
    this.myDestroyerStep = Destroyer.get().addStep(new Runnable() {
      @Override
      public void run() {
        ProcessHandler.this.doDestroy(destroyProcessOnExit);
      }
    });
    // Closing stdin gives the child end of input at once; nothing can be written to it afterwards.
    FileUtil.close(process.getOutputStream());
  }

  /**
   * A null timeout blocks until exit; otherwise 30 becomes 30000 ms.
   */
  public int waitForProcess(@Nullable Integer timeoutSeconds) throws InterruptedException, TimeoutException {
    if (timeoutSeconds == null) {
      return this.myProcess.waitFor();
    } else {
      // Multiplying by 1000L makes the arithmetic long, so large second counts cannot overflow
      // int.
      long timeoutMillis = timeoutSeconds * 1000L;
      new WaitFor<RuntimeException>(timeoutMillis) {
        @Override
        protected boolean condition() {
          return !ProcessHandler.this.isAlive();
        }
      };
      // Read only after waiting; Process.exitValue throws IllegalThreadStateException if the
      // process is still alive.
      return this.myProcess.exitValue();
    }
  }

  public boolean isAlive() {
    return ProcessUtil.isAlive(this.myProcess);
  }

  public void start() {
    this.myOutput.start();
    this.myError.start();
  }

  /**
   * Removing the step first keeps the Destroyer from acting on this handler later; the process
   * itself keeps running.
   */
  public void cancel() {
    this.removeDestroyerStep();
    this.doCancel();
  }

  /**
   * Both readers are signalled before either is awaited, so they stop together rather than one
   * after the other.
   */
  private void doCancel() {
    this.myOutput.cancel();
    this.myError.cancel();
    this.myOutput.waitFor();
    this.myError.waitFor();
  }

  /**
   * Kills the process whatever doNotDestroyProcessOnExit was set to.
   */
  public void destroy() {
    this.removeDestroyerStep();
    this.doDestroy(true);
  }

  private void doDestroy(boolean mustDestroyProcess) {
    this.doCancel();
    if (mustDestroyProcess) {
      this.destroyProcess();
    }

  }

  /**
   * A supplied destroyer fully replaces Process.destroy; it is not called in addition to it.
   */
  private void destroyProcess() {
    if (this.myProcessDestroyer == null) {
      this.myProcess.destroy();
    } else {
      this.myProcessDestroyer.run();
    }

  }

  /**
   * Unlike doCancel, the readers are asked to prepareToFinish rather than cancelled before being
   * awaited; the process is not destroyed.
   */
  public void finish() {
    this.removeDestroyerStep();
    this.myOutput.prepareToFinish();
    this.myError.prepareToFinish();
    this.myOutput.waitFor();
    this.myError.waitFor();
  }

  private void removeDestroyerStep() {
    this.myDestroyerStep.remove();
  }

  /**
   * Defaults are no prefixes, Process.destroy as the kill action, and killing the process when the
   * Destroyer step runs.
   */
  public static class ProcessHandlerBuilder {
    @NotNull
    private final Process myProcess;
    @NotNull
    private final ProcessOutputListener myListener;
    @Nullable
    private String myStdoutPrefix;
    @Nullable
    private String myStderrPrefix;
    @Nullable
    private Runnable myDestroyer;
    private boolean myDestroyProcessOnExit;

    public ProcessHandlerBuilder(@NotNull Process process, @NotNull ProcessOutputListener listener) {
      this.myDestroyProcessOnExit = true;
      this.myProcess = process;
      this.myListener = listener;
    }

    @NotNull
    public ProcessHandler.ProcessHandlerBuilder withPrefix(@Nullable String prefix) {
      // Applies one prefix to both streams; a later withStdoutPrefix or withStderrPrefix call
      // overrides one side.
      return this.withStdoutPrefix(prefix).withStderrPrefix(prefix);
    }

    @NotNull
    public ProcessHandler.ProcessHandlerBuilder withStdoutPrefix(@Nullable String stdoutPrefix) {
      this.myStdoutPrefix = stdoutPrefix;
      return this;
    }

    @NotNull
    public ProcessHandler.ProcessHandlerBuilder withStderrPrefix(@Nullable String stderrPrefix) {
      this.myStderrPrefix = stderrPrefix;
      return this;
    }

    @NotNull
    public ProcessHandler.ProcessHandlerBuilder onDestroy(@Nullable Runnable destroyer) {
      this.myDestroyer = destroyer;
      return this;
    }

    @NotNull
    public ProcessHandler.ProcessHandlerBuilder doNotDestroyProcessOnExit() {
      this.myDestroyProcessOnExit = false;
      return this;
    }

    @NotNull
    public ProcessHandler build() {
      return new ProcessHandler(this.myProcess, this.myListener, this.myStdoutPrefix, this.myStderrPrefix, this.myDestroyer, this.myDestroyProcessOnExit);
    }
  }

  /**
   * One instance per stream; the anonymous subclasses in the constructor route each part to
   * listener.output or listener.error.
   */
  private abstract static class Reader extends AbstractAsyncReader<ProcessOutputReader> {
    @Nullable
    private final String myOutputPrefix;

    public Reader(@NotNull String threadName,
                  @Nullable String outputPrefix,
                  @NotNull InputStream source) {

      super(threadName, source);
      myOutputPrefix = outputPrefix;
    }

    @Override
    @NotNull
    protected ProcessOutputReader createReader(@NotNull InputStream source) {
      try {
        // Decodes as UTF-8, falling back to the platform default charset if that name is
        // unsupported.
        return new ProcessOutputReader(new InputStreamReader(source, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        return new ProcessOutputReader(new InputStreamReader(source));
      }
    }

    @Override
    protected boolean doRead(@NotNull ProcessOutputReader reader) throws IOException {
      ProcessOutputPart outputPart = reader.readNextPart();
      if (outputPart == null) {
        return false;
      } else {
        this.log(this.addPrefixIfNeeded(outputPart));
        return true;
      }
    }

    @NotNull
    private ProcessOutputPart addPrefixIfNeeded(@NotNull ProcessOutputPart outputPart) {
      // Only line-start parts get the prefix, so a line split across parts is prefixed once: with
      // prefix "[x] ", parts "ab" (start) and "c" (not start) become "[x] ab" and "c".
      return this.myOutputPrefix != null && outputPart.isLineStart() ? outputPart.withText(this.myOutputPrefix + outputPart.getText()) : outputPart;
    }

    protected abstract void log(@NotNull ProcessOutputPart outputPart);
  }

  /**
   * First builder stage, so a listener must be given before any other option can be set.
   */
  public static class ProcessHandlerPreBuilder {
    @NotNull
    private final Process myProcess;

    public ProcessHandlerPreBuilder(@NotNull Process process) {
      this.myProcess = process;
    }

    @NotNull
    public ProcessHandler.ProcessHandlerBuilder withListener(@NotNull ProcessOutputListener listener) {
      return new ProcessHandler.ProcessHandlerBuilder(this.myProcess, listener);
    }
  }
}
