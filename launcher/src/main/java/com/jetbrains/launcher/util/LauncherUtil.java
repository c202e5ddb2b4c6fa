/*
 * Static helpers for the launcher. They map process exit codes to LauncherExitCode values, find a
 * runnable program by trying script extensions, and build its command line with a shell prefix.
 * They also join command arrays, copy and delete file trees under caller-supplied filters, and
 * find the jar in a directory that holds a given class. Copying collects per-file failures in one
 * shared StringBuilder and throws a single IOException at the end, while deleting returns false if
 * any part could not be removed. Every log message and thrown message passes through
 * UserMessageTransformer first.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.UserMessageTransformer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @noinspection HardCodedStringLiteral, UtilityClass
 */
public class LauncherUtil {
  @NotNull private static final String DOT_CMD = ".cmd";
  @NotNull private static final String DOT_BAT = ".bat";
  @NotNull private static final String DOT_SH = ".sh";

  private LauncherUtil() {
  }

  @NotNull
  public static LauncherExitCode getLauncherErrorExitCode(int exitCode) {
    // A code equal to OK's value becomes ERROR, and the lookup below returns OK only for that
    // value, so the result is never OK.
    return exitCode == LauncherExitCode.OK.getValue() ? LauncherExitCode.ERROR : getLauncherExitCode(exitCode);
  }

  @NotNull
  public static LauncherExitCode getLauncherExitCode(int exitCode) {
    // Linear scan of all constants, where the first constant with a matching value wins; any
    // unmatched code falls back to ERROR.
    for (LauncherExitCode launcherExitCode : LauncherExitCode.values()) {
      if (launcherExitCode.getValue() == exitCode) {
        return launcherExitCode;
      }
    }
    return LauncherExitCode.ERROR;
  }

  @Nullable
  public static List<String> findCommand(@NotNull File originalProgram) {
    List<String> cmdLine = new ArrayList<String>();
    File program = findProgram(originalProgram);
    // Null means that neither the given path nor any extension variant is an existing regular
    // file.
    if (program == null) return null;
    cmdLine.add(program.getAbsolutePath());

    String programName = program.getName();
    // Scripts are wrapped in a shell. Both inserts go at index 0, so "/c" lands after "cmd.exe",
    // giving [cmd.exe, /c, path]. For example, "/opt/app/run" resolved to run.sh gives [/bin/sh,
    // /opt/app/run.sh].
    if (SystemInfo.isWindows) {
      if (programName.endsWith(DOT_CMD) || programName.endsWith(DOT_BAT)) {
        cmdLine.add(0, "/c");
        cmdLine.add(0, "cmd.exe");
      }
    } else {
      if (programName.endsWith(DOT_SH)) {
        cmdLine.add(0, "/bin/sh");
      }
    }
    return cmdLine;
  }

  @Nullable
  public static File findProgram(@NotNull File originalProgram) {
    File program = originalProgram;
    // An existing regular file is used as is, whatever its name. Otherwise Windows tries .cmd
    // before .bat, and other systems try .sh.
    if (!program.isFile()) {
      if (SystemInfo.isWindows) {
        program = doFindProgram(originalProgram, DOT_CMD);
        if (program == null){
          program = doFindProgram(originalProgram, DOT_BAT);
        }
      } else {
        program = doFindProgram(originalProgram, DOT_SH);
      }
    }

    return program;
  }

  @Nullable
  private static File doFindProgram(@NotNull File program, @NotNull final String ext) {
    String programPath = program.getAbsolutePath();
    // First tries appending the extension, so "tool" becomes "tool.sh". Then it tries replacing
    // the extension, so "tool.exe" becomes "tool.sh".
    File programWithExt = new File(programPath + ext);
    if (programWithExt.isFile()) {
      return programWithExt;
    }
    // The dot is checked in the file name, not the full path, so the last dot found in the path is
    // sure to lie in the final segment and not in a directory name.
    if (program.getName().contains(".")) {
      int lastDotPos = programPath.lastIndexOf('.');
      if (lastDotPos != -1) {
        File newProgram = new File(programPath.substring(0, lastDotPos) + ext);
        if (newProgram.isFile()) {
          return newProgram;
        }
      }
    }
    return null;
  }

  private static void copyFile(@NotNull File fromFile, @NotNull File toFile, boolean preserveTimestamp) throws IOException {
    try {
      // A missing target gets its parent directories and an empty file first. A target with no
      // parent returns silently with nothing copied.
      if (!toFile.exists()) {
        final File parentFile = toFile.getParentFile();
        if (parentFile == null) {
          return;
        }
        FileUtil.mkdirs(parentFile);
        //noinspection ResultOfMethodCallIgnored
        toFile.createNewFile();
      }
      FileUtil.copy(fromFile, toFile);
      final String name = toFile.getName();
      // Copied .sh files get the executable bit so they stay runnable.
      if (name.endsWith(".sh")) {
        makeExecutable(toFile);
      }
      if (preserveTimestamp) {
        //noinspection ResultOfMethodCallIgnored
        toFile.setLastModified(fromFile.lastModified());
      }
    } catch (IOException e) {
      // Rewraps the failure so the message names both files; only the cause's message text is
      // kept.
      throw new IOException(UserMessageTransformer.transform("Failed to copy " + fromFile + " to " + toFile + ". " + e.getMessage()));
    }
  }

  @NotNull
  public static String getProcessLogPrefix(@NotNull List<String> cmdLine) {
    // Uses the first element's file name as a tag, so "/usr/bin/java" gives "[java] ".
    return cmdLine.isEmpty() ? "[process] " : "[" + new File(cmdLine.get(0)).getName() + "] ";
  }

  @NotNull
  public static String[] prepareCommand(@NotNull String[] program, @NotNull List<String> args) {
    return prepareCommand(program, StringUtil.toStringArray(args));
  }

  @NotNull
  public static String[] prepareCommand(@NotNull String program, @NotNull String... args) {
    return prepareCommand(new String[]{program}, args);
  }

  @NotNull
  public static String[] prepareCommand(@NotNull String[] program, @NotNull String... args) {
    // With no args the given program array itself is returned; otherwise a new array holds program
    // then args, so "a" plus ["x","y"] gives [a, x, y].
    if (args.length == 0) {
      return program;
    } else {
      String[] result = new String[program.length + args.length];
      System.arraycopy(program, 0, result, 0, program.length);
      System.arraycopy(args, 0, result, program.length, args.length);
      return result;
    }
  }

  public static void makeExecutable(@NotNull  File file) {
    // Does nothing on Windows. A nonzero chmod exit only warns and any exception is only logged,
    // so this method never throws.
    if (!SystemInfo.isWindows) {
      try {
        debug("Set executable bit for " + file.getAbsolutePath());
        int ret = ProcessUtil.runSimpleCommand(new String[]{"chmod", "+x", file.getAbsolutePath()});
        if (ret != 0) {
          warn("chmod failed for: " + file);
        }
      }
      catch (Exception e) {
        ExceptionUtil.logWarning(getLog(), "Failed to make executable: " + file, e);
      }
    }
  }

  public static boolean hasClassInJars(@NotNull final File libDir, @NotNull final String className) {
    try {
      // I/O errors during the scan also yield false, because findJarByClass logs them and then
      // throws FileNotFoundException.
      findJarByClass(libDir, className);
      return true;
    } catch (FileNotFoundException ignored) {
    }
    return false;
  }

  @NotNull
  public static File findJarByClass(@NotNull final File libDir, final @NotNull String className) throws FileNotFoundException {
    try {
      // Turns the class name into a jar entry path, so "com.foo.Bar" becomes "com/foo/Bar.class".
      File jar = JarUtil.findJarWithEntry(libDir, className.replace('.', '/') + ".class");
      if (jar != null) {
        return jar;
      }
    }
    catch (IOException e) {
      ExceptionUtil.logError(getLog(), "Failed to open jar file", e);
    }
    throw new FileNotFoundException(UserMessageTransformer.transform("Failed to find jar with class \"" + className +
                                                                     "\" in directory: " + libDir.getAbsolutePath()));
  }

  /**
   * Returning false skips the pair. For a directory this skips its whole subtree, and for a
   * missing source it keeps the target from being deleted.
   */
  public interface FileFilterCopy {
    boolean acceptCopy(@NotNull File from, @NotNull File to);
  }

  public static void copy(@NotNull final File from, @NotNull final File to, @Nullable FileFilterCopy filter) throws IOException {
    copy(from, to, filter, true);
  }

  public static void copy(@NotNull final File from,
                          @NotNull final File to,
                          @Nullable FileFilterCopy filter,
                          final boolean preserveTimestamps) throws IOException {
    // Errors gather across the whole tree so one bad file does not stop the rest; they surface
    // together as a single exception.
    final StringBuilder sb = new StringBuilder();
    copyInternal(from, to, filter, preserveTimestamps, sb);
    if (sb.length() > 0) {
      throw new IOException(UserMessageTransformer.transform(sb.toString()));
    }
  }

  private static void copyInternal(@NotNull final File from,
                                   @NotNull final File to,
                                   @Nullable FileFilterCopy filter,
                                   final boolean preserveTimestamps,
                                   @NotNull final StringBuilder errors) {
    logCopy(from, to);
    // The filter is asked before the existence check, so it also governs removing targets whose
    // source no longer exists.
    final boolean notSkipped = filter == null || filter.acceptCopy(from, to);
    if (!from.exists()) {
      // A vanished source is mirrored by deleting the target tree with no delete filter.
      if (notSkipped && to.exists()) {
        delete(to, null);
      }
      return;
    }
    if (notSkipped) {
      if (from.isDirectory()) {
        try {
          FileUtil.mkdirs(to);
        }
        catch (IOException e) {
          // A directory creation failure is only logged here and is not added to errors.
          printCannotCreateDirectory(to);
        }
        // A null listing, for example on an I/O error, copies nothing for this directory and
        // records no error.
        File[] files = from.listFiles();
        if (files != null) {
          for (File fromFile : files) {
            copyInternal(fromFile, new File(to, fromFile.getName()), filter, preserveTimestamps, errors);
          }
        }
      } else {
        try {
          copyFile(from, to, preserveTimestamps);
        }
        catch (IOException e) {
          // MessageFormat treats a doubled quote as a literal quote, so the paths appear in single
          // quotes. The trailing newline keeps the collected errors one per line.
          final String message = MessageFormat.format("Failed to copy ''{0}'' to ''{1}''. {2}\n", from, to, e.toString());
          warn(message);
          errors.append(message);
        }
      }
    } else {
      logCopySkipped(from, to);
    }
  }

  public interface FileFilterDelete {
    @NotNull
    DeleteDecision acceptDelete(@NotNull File file);
  }

  /**
   * Delete removes the entry and its whole subtree without asking the filter again.
   * DoNotDeleteThis keeps the entry itself but still filters its children. SkipSubtree leaves the
   * entry and everything under it alone.
   */
  public enum DeleteDecision {
    DoNotDeleteThis, SkipSubtree, Delete
  }

  public static boolean delete(@NotNull File file, @Nullable FileFilterDelete filter) {
    logDelete(file);
    // An already missing file counts as successfully deleted.
    if (!file.exists()){
      return true;
    }
    
    DeleteDecision decision = filter == null ? DeleteDecision.Delete : filter.acceptDelete(file);
    if (decision == DeleteDecision.SkipSubtree) {
      logDeleteSkipped(file);
      return true;
    }

    if (file.isFile()) {
      if (decision == DeleteDecision.DoNotDeleteThis) {
        logDeleteSkipped(file);
        return true;
      }
      return deleteInternal(file);
    }

    boolean allDeletedOk = true;
    final File[] files = file.listFiles();
    if (files != null) {
      for (File f : files) {
        // The &= keeps going after a failure, so every child is attempted. For example, a
        // directory holding one deletable and one locked file ends with the first removed and
        // false returned.
        allDeletedOk &= delete(f, decision == DeleteDecision.Delete ? null : filter);
      }
    }
    // The directory itself is removed only for Delete, after its children.
    if (decision == DeleteDecision.Delete) {
      allDeletedOk &= deleteInternal(file);
    }
    return allDeletedOk;
  }

  private static boolean deleteInternal(@NotNull final File file) {
    // A file that is already gone counts as success. Otherwise the delete runs through the retry
    // helper, and a final failure is logged and reported as false.
    return !file.exists() || FileUtil.runFSActionWithRetry(new FileUtil.FSAction() {
      public boolean run() {
        file.delete();
        return !file.exists();
      }

      public boolean onFailed() {
        printCannotDelete(file);
        return false;
      }
    });
  }

  private static void printCannotDelete(@NotNull File file) {
    LauncherUtil.error("Error deleting file: " + file.getAbsolutePath());
  }

  private static void printCannotCreateDirectory(@NotNull File file) {
    LauncherUtil.error("Error creating directory: " + file.getAbsolutePath());
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // logging and debug related methods
  //////////////////////////////////////////////////////////////////////////////////////////

  private static void logCopySkipped(@NotNull File from, @NotNull File to) {
    debug("Skipped copy from " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
  }

  private static void logCopy(@NotNull File from, @NotNull File to) {
    debug("Copy from " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
  }

  private static void debug(@NotNull String s) {
    // Messages are transformed before they reach the log, the same as the user-facing exception
    // texts.
    getLog().debug(UserMessageTransformer.transform(s));
  }

  private static void warn(@NotNull String s) {
    getLog().warn(UserMessageTransformer.transform(s));
  }

  private static void error(@NotNull String s) {
    getLog().error(UserMessageTransformer.transform(s));
  }

  private static void logDelete(@NotNull File file) {
    debug("Deleting " + file.getAbsolutePath());
  }

  private static void logDeleteSkipped(@NotNull File file) {
    debug("Skipped delete " + file.getAbsolutePath());
  }

  @NotNull
  private static Logger getLog() {
    // The logger is looked up on each call rather than stored in a field.
    return Logger.getLogger(LauncherUtil.class);
  }
}
