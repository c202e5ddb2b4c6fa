/*
 * Runs the lifecycle commands of bin/app.sh on a copied home and checks exit codes, messages and
 * the runtime files under logs. The exit codes seen here are 0 on success, 1 from status when
 * nothing runs, and 3 when a command does not fit the current state. Commands that stay in the
 * console are launched with TestHome.start, followed with waitForRunning and collected with
 * TestHome.finish.
 */
package com.jetbrains.launcher.it;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

import static com.jetbrains.launcher.it.TestHome.assertRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Running, watching and stopping the application from bin/app.sh. */
public class LifecycleIT {
  @Rule public TestHome myHome = new TestHome();

  /**
   * Polls status every 100 ms, at most 300 times (30 seconds); it returns without failing and
   * leaves a missed start to the assertions after it.
   */
  private void waitForRunning() throws Exception {
    for (int i = 0; i < 300 && myHome.run("status").code != 0; i++) Thread.sleep(100);
  }

  @Test
  public void startStatusStop() throws Exception {
    assertRun(0, myHome.run("start"), "Sample application is running");
    assertRun(0, myHome.run("status"), "Sample application is running");
    assertEquals("RUNNING\n", myHome.run("status", "short").out);
    // The pid files hold no trailing newline, while pid prints one.
    assertEquals(myHome.read("logs/app.pid") + "\n", myHome.run("pid").out);
    assertEquals(myHome.read("logs/launcher.pid") + "\n", myHome.run("launcher", "pid").out);
    assertTrue(myHome.read("logs/app.out").contains("Sample application started"));
    assertTrue(myHome.file("logs/app-wrapper.log").isFile());

    assertRun(0, myHome.run("stop"), "Sample application has shut down");
    assertRun(1, myHome.run("status"), "Sample application is not running");
    // Stop removes these runtime files from logs.
    for (String runtimeFile : new String[]{"app.pid", "app.port", "launcher.pid"}) {
      assertFalse(runtimeFile, myHome.file("logs/" + runtimeFile).exists());
    }
    assertTrue(myHome.read("logs/launcher.log").contains("Launcher is exiting"));
  }

  @Test
  public void wrongStatesEndWithTheLauncherMessage() throws Exception {
    assertRun(3, myHome.run("stop"), "Sample application is not running");
    // restart stops first, and that step fails when nothing runs.
    assertRun(3, myHome.run("restart"), "Failed to stop sample application");
    assertRun(3, myHome.run("dump", "threads"), "Cannot dump threads: Sample application is not running");
    assertRun(3, myHome.run("launcher", "pid"), "Sample application launcher is not running");
    assertRun(0, myHome.run("start"), "is running");
    TestHome.Result second = myHome.run("start");
    assertRun(3, second, "Sample application is already running");
    // The refusal is a message, not a stack trace.
    assertFalse(second.toString(), second.err.contains("Exception"));
  }

  @Test
  public void startSoftRestartAndStopSoft() throws Exception {
    assertRun(0, myHome.run("start", "soft"), "Sample application is running");
    String firstPid = myHome.read("logs/app.pid");
    assertRun(0, myHome.run("restart"), "Sample application is running");
    // restart brings up a new process, so the pid file changes.
    assertFalse(firstPid.equals(myHome.read("logs/app.pid")));
    assertRun(0, myHome.run("stop", "soft"), "Sample application has shut down");
    assertEquals(1, myHome.run("status").code);
  }

  @Test
  public void runAndRerunStayInTheConsoleUntilStopped() throws Exception {
    Process run = myHome.start("run");
    waitForRunning();
    // rerun is started while run holds the console; run then ends with its own output, and rerun
    // keeps the application until the stop below.
    Process rerun = myHome.start("rerun");
    TestHome.Result runResult = TestHome.finish(run);
    assertRun(0, runResult, "Sample application started");
    waitForRunning();
    assertRun(0, myHome.run("stop"), "has shut down");
    assertRun(0, TestHome.finish(rerun), "Rerunning sample application...");
  }

  @Test
  public void killEndsTheApplication() throws Exception {
    assertEquals(0, myHome.run("start").code);
    int pid = Integer.parseInt(myHome.read("logs/app.pid"));
    assertRun(0, myHome.run("kill"), "Sample application has been killed");
    // Passes if the process is gone or no longer alive.
    assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
    assertEquals(1, myHome.run("status").code);
  }

  @Test
  public void doStartAndDoRestartRunTheApplicationInTheirProcess() throws Exception {
    for (String command : new String[]{"start", "restart"}) {
      // do start and do restart run the launcher inside the started process, which ends with
      // "Launcher is exiting" once stop is run.
      Process process = myHome.start("do", command);
      waitForRunning();
      assertEquals(0, myHome.run("stop").code);
      assertRun(0, TestHome.finish(process), "Launcher is exiting");
    }
    assertTrue(myHome.run("help", "do", "start").err.contains("This command should not be run manually"));
  }

  @Test
  public void lockHoldsTheApplicationUntilUnlocked() throws Exception {
    Process lock = myHome.start("lock", "start");
    // launcher.pid appearing, within 30 seconds, shows that the lock has taken hold.
    for (int i = 0; i < 300 && !new File(myHome.home, "logs/launcher.pid").exists(); i++) Thread.sleep(100);
    assertRun(3, myHome.run("start"), "Sample application is already running");
    assertEquals(0, myHome.run("unlock").code);
    // Waits for the lock process to end before checking that a second unlock finds nothing locked.
    lock.waitFor();
    assertRun(3, myHome.run("unlock"), "Sample application is not locked");
    assertRun(0, myHome.run("start"), "is running");
  }
}
