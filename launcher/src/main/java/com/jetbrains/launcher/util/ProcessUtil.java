/*
 * Runs external commands and looks up process IDs for the launcher. runSimpleCommand ignores a
 * child's output and returns only its exit code. runCommand passes stdout and stderr lines through
 * a ProcessHandler into lists and returns them in an ExecutionResult. Both register cleanup for
 * the child while they wait. The current PID is found once by trying three sources in turn, then
 * cached in a static field, and kill picks taskkill or kill -9 by platform.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.DestroyerStep;
import com.jetbrains.launcher.Static;
import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.util.process.ProcessHandler;
import com.jetbrains.launcher.util.process.ProcessOutputLineListener;
import com.jetbrains.launcher.util.process.ProcessOutputPart;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sun.management.VMManagement;

public class ProcessUtil {
    /**
     * Cached PID that stays null until the first successful lookup, so a failed lookup is tried
     * again on the next call.
     */
    @Static
    @Nullable
    private static Integer ourPid;

    /**
     * exitValue throws IllegalThreadStateException while the process has not terminated, so a
     * throw means alive and a returned value means it has exited.
     */
    public static boolean isAlive(@NotNull Process process) {
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    public static int kill(int pid) throws IOException {
        if (SystemInfo.isWindows) {
            // /t also ends the target's child processes and /f forces termination; the value
            // returned is taskkill's own exit code, not the target's.
            return runSimpleCommand("taskkill", "/pid", String.valueOf(pid), "/t", "/f");
        } else {
            // Sends SIGKILL, which the target cannot catch; a nonzero result means kill itself
            // failed, for example when no such process exists.
            return runSimpleCommand("kill", "-9", String.valueOf(pid));
        }
    }

    @NotNull
    public static String getCurrentPidDescription() {
        try {
            return String.valueOf(getCurrentPid());
        } catch (IOException e) {
            // Never throws: a lookup failure is folded into the returned text, so the result can
            // go straight into log messages.
            return "Unknown (" + e + ")";
        }
    }

    public static int getCurrentPid() throws IOException {
        //noinspection ConstantConditions
        if (ourPid == null) {
            ourPid = doGetCurrentPid();
        }
        return ourPid;
    }

    /**
     * Each failed source is kept so that the final IOException carries all three causes.
     */
    private static int doGetCurrentPid() throws IOException {
        try {
            return getCurrentPidFromSystemProperty();
        } catch (Exception e1) {
            try {
                return getCurrentPidFromJVMName();
            } catch (Exception e2) {
                try {
                    return getCurrentPidFromMXBeanByReflection();
                } catch (Exception e3) {
                    throw new IOException("Failed to determine current process ID: " + e1 + "; " + e2 + "; " + e3 + ".");
                }
            }
        }
    }

    private static int getCurrentPidFromSystemProperty() throws Exception {
        String pidPropertyName = "sun.java.launcher.pid";
        String pidPropertyValue = System.getProperty(pidPropertyName);
        try {
            // An unset property yields null, which parseInt also rejects with
            // NumberFormatException, so a missing property falls through to the next source.
            return Integer.parseInt(pidPropertyValue);
        } catch (NumberFormatException e) {
            throw new Exception("Failed to parse \"" + pidPropertyName + "\" property value: " + pidPropertyValue);
        }
    }

    private static int getCurrentPidFromJVMName() throws Exception {
        // The runtime name is commonly of the form pid@host, so "12345@build-host" gives 12345.
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        if (jvmName != null) {
            int separatorPos = jvmName.indexOf('@');
            if (separatorPos != -1) {
                try {
                    return Integer.parseInt(jvmName.substring(0, separatorPos).trim());
                } catch (NumberFormatException e) {
                    // Pass next
                }
            }
        }

        // Reached for a null name, a name without '@', or a non-numeric prefix.
        throw new Exception("Failed to parse JVM name: " + jvmName);
    }

    private static int getCurrentPidFromMXBeanByReflection() throws Exception {
        try {
            RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
            // Reads the private jvm field of the RuntimeMXBean implementation and calls its
            // getProcessId, which relies on internal sun.management classes; any reflection or
            // cast failure is wrapped in the thrown Exception.
            Field jvmField = mxBean.getClass().getDeclaredField("jvm");
            jvmField.setAccessible(true);
            VMManagement vmManagement = (VMManagement) jvmField.get(mxBean);
            Method getPidMethod = vmManagement.getClass().getDeclaredMethod("getProcessId");
            getPidMethod.setAccessible(true);
            return (Integer) getPidMethod.invoke(vmManagement);
        } catch (Exception e) {
            throw new Exception("Failed to get PID from MX bean: " + e, e);
        }
    }

    public static int runSimpleCommand(@NotNull String... command) throws IOException {
        // All three streams are closed right away, so the child's output is never read and it gets
        // no input; only its exit code comes back.
        final Process process = new ProcessBuilder(command).start();
        FileUtil.close(process.getOutputStream());
        FileUtil.close(process.getErrorStream());
        FileUtil.close(process.getInputStream());
        // While waiting, a Destroyer step holds a way to destroy the child; it is removed in
        // finally, so a finished command leaves no step behind.
        DestroyerStep destroyerStep = Destroyer.get().addStep(new Runnable() {
            @Override
            public void run() {
                process.destroy();
            }
        });
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            // Interruption is reported as IOException so that callers handle a single checked
            // type.
            throw new IOException(e.getMessage(), e);
        } finally {
            destroyerStep.remove();
        }
    }

    @NotNull
    public static ExecutionResult runCommand(@Nullable Integer timeoutSeconds, @NotNull String... command) throws IOException, TimeoutException {
        return runCommand(true, timeoutSeconds, command);
    }

    @NotNull
    public static ExecutionResult runCommand(boolean assertZeroExitCode, @Nullable Integer timeoutSeconds, @NotNull String... command) throws IOException, TimeoutException {
        // The stdout and stderr lists are filled by the listener callbacks and handed to
        // ExecutionResult as they are, not copied.
        final Process process = new ProcessBuilder(command).start();

        final List<String> stdout = new ArrayList<String>();
        final List<String> stderr = new ArrayList<String>();
        ProcessHandler processHandler = ProcessHandler.builder(process)
                .withListener(new ProcessOutputLineListener() {
                    @Override
                    protected void outputLine(@NotNull ProcessOutputPart line) {
                        stdout.add(line.getText());
                    }

                    @Override
                    protected void errorLine(@NotNull ProcessOutputPart line) {
                        stderr.add(line.getText());
                    }
                }).build();
        // start() comes before waitForProcess, and finish() in finally runs on success, on the
        // nonzero-exit IOException and on interruption alike.
        processHandler.start();
        try {
            int exitCode = processHandler.waitForProcess(timeoutSeconds);
            // When assertZeroExitCode is false, a nonzero code is returned in the result instead,
            // for example grep's exit 1 when nothing matches.
            if (assertZeroExitCode && exitCode != 0) {
                throw new IOException("Process exited with code " + exitCode);
            }
            return new ExecutionResult(stdout, stderr, exitCode);
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage(), e);
        } catch (TimeoutException e) {
            // On timeout the handler and its process are destroyed before the exception is
            // rethrown; finish() still runs in finally on every path.
            processHandler.destroy();
            throw e;
        } finally {
            processHandler.finish();
        }
    }

    /**
     * Holds a finished command's output lines and exit code; the getters return the very lists
     * passed in, so later changes to those lists show through the result.
     */
    public static class ExecutionResult {
        @NotNull
        private final List<String> myStdout;
        @NotNull
        private final List<String> myStderr;
        private final int myExitCode;

        public ExecutionResult(@NotNull List<String> stdout, @NotNull List<String> stderr, int exitCode) {
            myStdout = stdout;
            myStderr = stderr;
            myExitCode = exitCode;
        }

        @NotNull
        public List<String> getStdout() {
            //noinspection ConstantConditions
            return myStdout;
        }

        @NotNull
        public List<String> getStderr() {
            //noinspection ConstantConditions
            return myStderr;
        }

        public int getExitCode() {
            return myExitCode;
        }
    }
}
