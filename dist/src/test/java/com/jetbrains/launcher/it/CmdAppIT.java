/*
 * Drives a second assembled home, whose configuration defines its own set of commands, through
 * bin/app.sh with the TestHome rule, checking exit codes, printed text and the pid file. The
 * lifecycle test depends on call order: it begins with the application stopped, and each pid it
 * reads is checked to be gone after the restart or stop that follows.
 */
package com.jetbrains.launcher.it;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The command-line application of launcher.cmd.config (stubs/cmd-app) driven through bin/app.sh. */
public class CmdAppIT {
  /**
   * Copies target/cmd-app-home instead of the default target/app-home, so the commands come from
   * that home's configuration.
   */
  @Rule public TestHome myHome = new TestHome("target/cmd-app-home");

  @Test
  public void startStatusRestartStopAndRunThroughTheCommandsOfTheConfig() throws Exception {
    TestHome.Result dump = myHome.run("dump", "threads");
    // dump is not among this configuration's commands: it ends with exit 5 and is absent from the
    // printed command list.
    assertEquals(dump.toString(), 5, dump.code);
    assertTrue(dump.toString(), dump.err.startsWith("Unknown command: dump"));
    assertFalse(dump.toString(), dump.err.contains("\n  dump\n"));

    assertEquals(1, myHome.run("status").code);
    TestHome.Result start = myHome.run("start");
    assertEquals(start.toString(), 0, start.code);
    // Kept so the test can check that restart really ends this process; ProcessHandle.of is empty
    // once the process is gone.
    long pid = Long.parseLong(myHome.read("logs/app.pid").trim());
    TestHome.Result status = myHome.run("status", "short");
    assertEquals(status.toString(), "RUNNING\n", status.out);

    TestHome.Result restart = myHome.run("restart");
    assertEquals(restart.toString(), 0, restart.code);
    assertFalse(ProcessHandle.of(pid).isPresent());
    pid = Long.parseLong(myHome.read("logs/app.pid").trim());

    TestHome.Result stop = myHome.run("stop");
    assertEquals(stop.toString(), 0, stop.code);
    assertFalse(ProcessHandle.of(pid).isPresent());
    assertEquals(1, myHome.run("status").code);

    Process run = myHome.start("run", "an argument");
    // Polls status every 200 ms; the assertion fails after 30 polls, about 6 seconds, or as soon
    // as run exits early.
    for (int i = 0; myHome.run("status").code != 0; i++) {
      assertTrue("run ended or took too long before the application ran", run.isAlive() && i < 30);
      TimeUnit.MILLISECONDS.sleep(200);
    }
    assertEquals(0, myHome.run("stop").code);
    TestHome.Result result = TestHome.finish(run);
    assertEquals(result.toString(), 0, result.code);
    assertTrue(result.toString(), result.out.contains("started with arguments: an argument"));
  }

  @Test
  public void configureRunsTheConfigureCommandOfTheConfig() throws Exception {
    assertEquals(0, myHome.run("configure", "--color=blue", "--size=7").code);
    assertEquals("color=blue\nsize=7\n", myHome.read("conf/cmd-app.properties"));
    assertEquals(0, myHome.run("configure", "--color=red").code);
    // The key that changed is written after the unchanged one, so size now comes first.
    assertEquals("size=7\ncolor=red\n", myHome.read("conf/cmd-app.properties"));
  }
}
