/*
 * Runs the daemon commands with os.name forced to Mac OS X through JDK_JAVA_OPTIONS, and with
 * ../stubs/bin first on PATH so its launchctl is the one run. Setup points the launchctl state and
 * the LaunchDaemons folder into the temporary root, outside the home. Teardown uninstalls whatever
 * a failed test left installed.
 */
package com.jetbrains.launcher.it;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The daemon commands as on macOS (see README): launchd is the stand-in stubs/bin/launchctl. */
public class MacDaemonIT {
  /**
   * The java launcher reads JDK_JAVA_OPTIONS for every JVM that bin/app.sh starts; the quotes keep
   * "Mac OS X" a single value.
   */
  private static final String AS_MAC = "-Dos.name=\"Mac OS X\" --limit-modules java.se";

  @Rule public TestHome myHome = new TestHome();
  private File myInstalled;

  @Before
  public void asRootOnMac() {
    // The parent of home is the temporary root, which is deleted with it after each test.
    File temp = myHome.home.getParentFile();
    myHome.env.put("PATH", new File("../stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    myHome.env.put("JDK_JAVA_OPTIONS", AS_MAC);
    myHome.env.put("LAUNCHCTL_STATE", new File(temp, "launchctl.state").getPath());
    myHome.env.put("LAUNCH_DAEMONS_DIR", new File(temp, "LaunchDaemons").getPath());
    myInstalled = new File(temp, "LaunchDaemons/sample.application.plist");
  }

  @After
  public void uninstallWhatStayed() throws Exception {
    // @After runs inside the TestHome rule, so the home is still there to run the uninstall.
    if (myInstalled.exists()) myHome.run("daemon", "uninstall");
  }

  @Test
  public void daemonRunsTheApplicationThroughLaunchd() throws Exception {
    TestHome.Result prepare = myHome.run("daemon", "prepare-config");
    assertEquals(prepare.toString(), 0, prepare.code);
    String plist = myHome.read("conf/launcher.daemon.plist");
    assertTrue(plist, plist.contains("<string>sample.application</string>") && plist.contains("<string>root</string>"));
    assertTrue(plist, plist.contains("<string>" + myHome.home.getCanonicalPath() + "/bin/app.sh</string>"));
    // With the 30-second stop timeout the plist holds 40.
    assertTrue(plist, plist.contains("<integer>40</integer>") && !plist.contains("#%$!"));

    assertOk("install");
    assertTrue(myInstalled.exists());
    assertOk("start");
    awaitRunning();
    assertOk("restart");
    awaitRunning();
    assertOk("stop");
    assertEquals(1, myHome.run("daemon", "status").code);

    assertOk("configure", "--stop-timeout-seconds=100");
    // Setting the stop timeout to 100 rewrites the plist with 110, again ten above it.
    assertTrue(myHome.read("conf/launcher.daemon.plist").contains("<integer>110</integer>"));
    assertOk("uninstall");
    assertFalse(myInstalled.exists() || myHome.file("conf/launcher.daemon.plist").exists());
  }

  @Test
  public void notRootIsToldToUseSudo() throws Exception {
    // Same platform but as user nobody: install is refused with exit 5 and the sudo hint, and
    // nothing is installed.
    myHome.env.put("JDK_JAVA_OPTIONS", AS_MAC + " -Duser.name=nobody");
    TestHome.Result install = myHome.run("daemon", "install");
    assertEquals(install.toString(), 5, install.code);
    assertTrue(install.toString(), install.err.contains("Use \"sudo\" to run this command"));
    assertFalse(myInstalled.exists());
  }

  @Test
  public void helpListsDaemonOnlyOnMac() throws Exception {
    TestHome.Result help = myHome.run("help");
    assertTrue(help.toString(), help.err.contains("\n  daemon\n") && !help.err.contains("\n  service\n"));
    // Without the override the real os.name applies, and daemon is not listed.
    myHome.env.remove("JDK_JAVA_OPTIONS");
    assertFalse(myHome.run("help").err.contains("\n  daemon\n"));
  }

  /**
   * Puts "daemon" before the arguments and requires exit 0.
   */
  private void assertOk(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = "daemon";
    System.arraycopy(args, 0, command, 1, args.length);
    TestHome.Result result = myHome.run(command);
    assertEquals(result.toString(), 0, result.code);
  }

  private void awaitRunning() throws Exception {
    // Polls daemon status every 500 ms for up to 30 seconds, then fails.
    for (int i = 0; i < 60; i++) {
      if (myHome.run("daemon", "status").out.contains("is running")) return;
      Thread.sleep(500);
    }
    fail("the daemon's application did not start");
  }
}
