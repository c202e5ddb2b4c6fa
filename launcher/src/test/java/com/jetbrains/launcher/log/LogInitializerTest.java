/*
 * logThreeLines points Console at two in-memory streams, initialises logging at WARN with a
 * "[test] " prefix, and then logs one info, one warn and one error line. Each test then compares
 * what reached the log file and each stream for a given LoggerMode.
 */
package com.jetbrains.launcher.log;

import com.jetbrains.launcher.AppFixedFilesImpl;
import com.jetbrains.launcher.Initializer;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.LogLevel;
import com.jetbrains.launcher.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LogInitializerTest {
  @Rule public TemporaryFolder myTemp = new TemporaryFolder();

  /**
   * Capture console output: normal lines land in myOut and error lines in myErr, as the assertions
   * show.
   */
  private final ByteArrayOutputStream myOut = new ByteArrayOutputStream();
  private final ByteArrayOutputStream myErr = new ByteArrayOutputStream();

  private void logThreeLines(final File logsFolder, final LoggerMode mode) {
    Initializer.runWithContext(() -> {
      // The print streams auto-flush, so each logged line reaches the byte buffers before the
      // assertions read them.
      Console.set(new PrintStream(myOut, true), new PrintStream(myErr, true));
      try {
        LogInitializer.init(new AppFixedFilesImpl(myTemp.getRoot()), logsFolder, mode, LogLevel.WARN, "[test] ", true);
      }
      catch (Exception e) {
        // The lambda cannot throw checked exceptions, so a failed init fails the test directly.
        throw new AssertionError(e);
      }
      Logger log = Logger.getLogger(LogInitializerTest.class);
      log.info("info line");
      log.warn("warn line");
      log.error("error line");
      return LauncherExitCode.OK;
    });
  }

  @Test
  public void fileModeLogsEverythingToFileAndConsoleFromLevel() throws Exception {
    File logs = new File(myTemp.getRoot(), "logs");
    logThreeLines(logs, LoggerMode.LAUNCHER);

    String logText = FileUtil.loadText(new File(logs, "launcher.log"));
    // The file keeps all three levels, info included, and carries the prefix; passing the text as
    // the message shows the whole file when the check fails.
    assertTrue(logText, logText.contains("[test] info line") && logText.contains("warn line") && logText.contains("error line"));
    // The console gets no prefix and nothing below WARN: warn goes to out, error goes to err, and
    // info is dropped.
    assertEquals("warn line" + System.lineSeparator(), myOut.toString());
    assertEquals("error line" + System.lineSeparator(), myErr.toString());
  }

  @Test
  public void consoleErrorOnlyModeWritesErrorsAlone() {
    File logs = new File(myTemp.getRoot(), "logs");
    logThreeLines(logs, LoggerMode.CONSOLE_ERROR_ONLY);

    assertEquals("", myOut.toString());
    assertEquals("error line" + System.lineSeparator(), myErr.toString());
    // In this mode no file is written, so the logs folder is never created.
    assertFalse(logs.exists());
  }
}
