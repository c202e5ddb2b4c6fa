/*
 * Checks that help writes its command list to stderr, each command on its own line indented two
 * spaces, that developer commands appear only with --dev, and that an unknown command ends with
 * exit 5 and the usage.
 */
package com.jetbrains.launcher.it;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UsageIT {
  @Rule public TestHome myHome = new TestHome();

  @Test
  public void helpListsUserCommandsAndDevCommandsOnRequest() throws Exception {
    TestHome.Result help = myHome.run("help");
    assertEquals(help.toString(), 0, help.code);
    for (String command : new String[]{"configure", "start", "run", "status", "stop", "restart", "rerun", "dump", "kill", "java", "help"}) {
      assertTrue(command + " in " + help, help.err.contains("\n  " + command + "\n"));
    }
    // Developer commands stay out of plain help.
    assertFalse(help.err.contains("get-launch-info"));

    TestHome.Result dev = myHome.run("help", "--dev");
    for (String command : new String[]{"pid", "attach", "get <property name>", "get-app-launch-command", "get-launch-info", "launcher", "list jvm-options"}) {
      assertTrue(command + " in " + dev, dev.err.contains("\n  " + command + "\n"));
    }

    TestHome.Result start = myHome.run("help", "start");
    // help for one command lists its variants, here start soft.
    assertTrue(start.toString(), start.err.contains("start soft"));
  }

  @Test
  public void unknownCommandPrintsUsageAndFails() throws Exception {
    TestHome.Result result = myHome.run("nosuch");
    assertEquals(result.toString(), 5, result.code);
    assertTrue(result.err.startsWith("Unknown command: nosuch"));
    assertTrue(result.err.contains("<command> can be one of the following:"));
  }
}
