/*
 * Writes heap dumps and text thread dumps of the running JVM to files. A heap dump first goes
 * through the shared HotSpotDiagnosticMXBeanWrapper. When that reports failure, it falls back to
 * running the jmap tool against the current process id. A thread dump is built as one string by
 * joining Thread.getAllStackTraces with ThreadMXBean data by thread id, and is then saved. The
 * AppFiles overloads choose the target file and return it, while the File overloads write to the
 * path they are given.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.util.DateUtil;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.JavaUtil;
import com.jetbrains.launcher.util.ProcessUtil;
import com.jetbrains.launcher.util.RuntimeUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DiagnosticUtil {
    /**
     * Built once during static initialization of this class; the wrapper resolves the MXBean in
     * its own field initializers, so that lookup cost is paid here.
     */
    @NotNull
    private static final HotSpotDiagnosticMXBeanWrapper ourHotSpotDiagnosticMXBean = new HotSpotDiagnosticMXBeanWrapper();

    /**
     * The body is empty, so calling it only forces this class to load and run its static
     * initializer.
     */
    public static void init() {
        //nothing to do
    }

    @NotNull
    public static File dumpHeapToFile(@NotNull final AppFiles appFiles) throws IOException {
        final File file = RuntimeUtil.getAppHeapDumpFile(appFiles);
        // A false result covers both a missing bean and a failing call, so either case goes to
        // jmap; any IOException from jmap reaches the caller.
        if (!ourHotSpotDiagnosticMXBean.dumpHeapToFile(file)) {
            dumpHeapToFileUsingJMap(file);
        }
        return file;
    }

    public static void dumpHeapToFile(@NotNull final File file) throws IOException {
        if (!ourHotSpotDiagnosticMXBean.dumpHeapToFile(file)) {
            dumpHeapToFileUsingJMap(file);
        }
    }

    @NotNull
    public static File dumpThreadsToFile(@NotNull final AppFiles appFiles) throws IOException {
        final File file = RuntimeUtil.getAppThreadDumpFile(appFiles);
        dumpThreadsToFile(file);
        return file;
    }

    public static void dumpThreadsToFile(@NotNull final File file) throws IOException {
        FileUtil.saveText(file, dumpThreads());
    }

    /**
     * Fails with IOException when jmap cannot be found or exits with a nonzero code, so a heap
     * dump that failed on both paths is never silently ignored.
     */
    private static void dumpHeapToFileUsingJMap(@NotNull final File file) throws IOException {
        final File jmap = JavaUtil.findJMapTool();
        if (jmap == null) {
            throw new IOException("\"jmap\" tool is not found");
        }
        int exitCode = ProcessUtil.runSimpleCommand(
                JavaUtil.getJMapToolCommandLine(jmap, file, ProcessUtil.getCurrentPid())
        );
        if (exitCode != 0) {
            throw new IOException("Process exited with code " + exitCode);
        }
    }

    @NotNull
    public static String dumpThreads() {
        final StringWriter buf = new StringWriter();
        final PrintWriter pw = new PrintWriter(buf);
        doDumpThreads(pw);
        pw.flush();
        // Trimming drops the blank lines printed after the last thread's section.
        return buf.toString().trim();
    }

    private static void doDumpThreads(@NotNull final PrintWriter pw) {
        final Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        // The stack map and the ThreadInfo array are separate snapshots taken at different
        // moments, so a thread in the first may have no ThreadInfo; the null checks below fall
        // back to Thread data in that case.
        final Map<Long, ThreadInfo> threadInfos = makeIndexById(ManagementFactory.getThreadMXBean().dumpAllThreads(true, true));

        pw.println(DateUtil.getPrettyDateTimeString());
        pw.println(MessageFormat.format("Full thread dump {0} ({1} {2}):",
                System.getProperty("java.vm.name"),
                System.getProperty("java.vm.version"),
                System.getProperty("java.vm.info")
        ));
        pw.println();

        for (Map.Entry<Thread, StackTraceElement[]> entry : threads.entrySet()) {

            final Thread thread = entry.getKey();
            final ThreadInfo threadInfo = threadInfos.get(thread.getId());
            pw.print(MessageFormat.format("\"{0}\"", thread.getName()));
            if (thread.isDaemon()) {
                pw.print(" daemon");
            }
            final ThreadGroup group = thread.getThreadGroup();
            if (group != null) {
                // Whitespace in the group name becomes underscores so the token stays one word,
                // e.g. "main group" prints as group=main_group.
                pw.print(MessageFormat.format(" group={0}", group.getName().replaceAll("\\s", "_")));
            }
            // Both tid and nid show the Java thread id, since {1} is used twice, as a string so it
            // gets no grouping separators.
            pw.print(MessageFormat.format(" prio={0} tid={1} nid={1}",
                    thread.getPriority(), String.valueOf(thread.getId())));

            // The MXBean state is preferred because it comes from the same snapshot as the stack
            // trace and lock data used below.
            final Thread.State threadState = threadInfo == null ? thread.getState() : threadInfo.getThreadState();

            // NEW and TERMINATED match none of these branches and print no state word.
            if (threadState == Thread.State.RUNNABLE) {
                pw.print(" runnable");
            } else if (threadState == Thread.State.WAITING || threadState == Thread.State.TIMED_WAITING) {
                pw.print(" waiting");
            } else if (threadState == Thread.State.BLOCKED) {
                pw.print(" blocked");
            }

            if (threadInfo != null) {
                final String lock = threadInfo.getLockName();
                if (lock != null) {
                    pw.print(MessageFormat.format(" on {0}", lock));
                    final String lockOwner = threadInfo.getLockOwnerName();
                    if (lockOwner != null) {
                        pw.println();
                        // The owner goes on its own indented line, so the header line ends after
                        // the lock name.
                        pw.print(MessageFormat.format("   by \"{0}\" id={1}", lockOwner, String.valueOf(threadInfo.getLockOwnerId())));
                    }
                }
                if (threadInfo.isSuspended()) {
                    pw.print(" (suspended)");
                }
                if (threadInfo.isInNative()) {
                    pw.print(" (in native)");
                }
            }
            pw.println();
            pw.print("   java.lang.Thread.State: " + threadState.name());
            pw.println();
            if (threadInfo != null) {
                final LockInfo lockInfo = threadInfo.getLockInfo();
                if (lockInfo != null) {
                    if (threadState == Thread.State.BLOCKED) {
                        pw.println("\t-  blocked on " + lockInfo);
                    } else if (threadState == Thread.State.WAITING || threadState == Thread.State.TIMED_WAITING) {
                        pw.println("\t-  waiting on " + lockInfo);
                    }
                }
            }

            final MonitorInfo[] lockedMonitors = threadInfo == null ? null : threadInfo.getLockedMonitors();
            // Without ThreadInfo, the stack comes from getAllStackTraces and there is no monitor
            // data, so no "locked" lines are printed for that thread.
            final StackTraceElement[] stackTrace = threadInfo == null ? entry.getValue() : threadInfo.getStackTrace();

            for (int i = 0; i < stackTrace.length; i++) {
                pw.println("\tat " + stackTrace[i]);
                if (lockedMonitors != null) {
                    for (MonitorInfo monitorInfo : lockedMonitors) {
                        // A locked stack depth of i means that frame i acquired the monitor, so
                        // the line goes right after that frame; depth 0, for example, follows the
                        // top frame.
                        if (monitorInfo.getLockedStackDepth() == i) {
                            pw.println("\t-  locked " + monitorInfo);
                        }
                    }
                }
            }
            pw.println();

            // This section is printed only when ThreadInfo exists; an empty array prints "- None"
            // instead of omitting the section.
            final LockInfo[] lockedSynchronizers = threadInfo == null ? null : threadInfo.getLockedSynchronizers();
            if (lockedSynchronizers != null) {
                pw.println("   Locked ownable synchronizers:");
                if (lockedSynchronizers.length == 0) {
                    pw.println("\t- None");
                } else {
                    for (LockInfo lockInfo : lockedSynchronizers) {
                        pw.println("\t- " + lockInfo);
                    }
                }
                pw.println();
            }
        }
    }

    @NotNull
    private static Map<Long, ThreadInfo> makeIndexById(@NotNull final ThreadInfo[] threadInfos) {
        // Keys match Thread.getId at the lookup above; if two entries share an id, the later one
        // replaces the earlier.
        final Map<Long, ThreadInfo> result = new HashMap<Long, ThreadInfo>();
        for (ThreadInfo threadInfo : threadInfos) {
            result.put(threadInfo.getThreadId(), threadInfo);
        }
        return result;
    }
}
