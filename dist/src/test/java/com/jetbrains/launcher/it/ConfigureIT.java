/*
 * Runs configure on copied homes and checks where each kind of option lands. -J options go to
 * conf/app.jvmoptions and launcher properties become readable through get. Other properties are
 * passed to the application's configuring process, which launcher.log records. Refusals are
 * checked by exit code and message, and a second home shows that a logs folder used by a running
 * launcher cannot be claimed.
 */
package com.jetbrains.launcher.it;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;

import static com.jetbrains.launcher.it.TestHome.assertRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** "configure": JVM options, launcher properties, application properties and the logs folder. */
public class ConfigureIT {
  @Rule public TestHome myHome = new TestHome();
  /**
   * A separate copy, used only to try to take over the first home's logs folder.
   */
  @Rule public TestHome myOtherHome = new TestHome();

  @Test
  public void optionsAndPropertiesAreSavedAndUsedAtTheNextStart() throws Exception {
    assertEquals(0, myHome.run("configure", "-J-Xmx300m", "--stop-timeout-seconds=20", "--greeting=hello").code);
    assertTrue(myHome.read("conf/app.jvmoptions").contains("-Xmx300m"));
    assertEquals("20\n", myHome.run("get", "stop-timeout-seconds").out);
    // the application property went to the application's configuring process
    assertTrue(myHome.read("logs/launcher.log").matches("(?s).*AppConfigurator.*--greeting=hello.*"));
    assertTrue(myHome.read("logs/launcher.log").contains("Configuration process finished with exit code 0"));

    assertEquals(0, myHome.run("start").code);
    // Reads the running JVM's command line from /proc, whose arguments are NUL-separated, to prove
    // the saved option was used; this needs Linux.
    String cmdLine = new String(Files.readAllBytes(Paths.get("/proc", myHome.read("logs/app.pid"), "cmdline")));
    assertTrue(cmdLine, cmdLine.contains("-Xmx300m"));
    // Configuring while the application runs ends with exit 3.
    assertRun(3, myHome.run("configure", "--start-timeout-seconds=60"), "Cannot configure Sample application while it is running");
  }

  @Test
  public void wrongConfigurationsAreRefused() throws Exception {
    assertRun(5, myHome.run("configure"), "Usage of the \"configure\" command:");
    // With --launcher only launcher properties are accepted, so greeting is refused with exit 2.
    assertRun(2, myHome.run("configure", "--launcher", "--greeting=hello"), "property: greeting");
    assertRun(2, myHome.run("configure", "--start-timeout-seconds=soon"), "Value is not a number: soon");
    // The refused value left in place the 30 that TestHome wrote.
    assertEquals("30\n", myHome.run("get", "start-timeout-seconds").out);
  }

  @Test
  public void movingTheLogsFolderMovesTheLauncherFilesAndItsLock() throws Exception {
    assertEquals(0, myHome.run("configure", "--launcher", "--logs-dir=var/logs", "--launcher.logs-dir=launcher").code);
    // launcher.logs-dir is relative and resolves under the new logs-dir, giving
    // home/var/logs/launcher.
    String launcherLogs = myHome.file("var/logs/launcher").getCanonicalPath();
    assertEquals(launcherLogs + "\n", myHome.run("get", "launcher.logs-dir").out);
    assertEquals(0, myHome.run("start").code);
    assertTrue(myHome.file("var/logs/launcher/launcher.pid").isFile());

    // Exit 2, because the first home's launcher is running with that folder as its logs folder.
    assertRun(2, myOtherHome.run("configure", "--launcher", "--logs-dir=" + myHome.file("var/logs").getCanonicalPath(), "--launcher.logs-dir=launcher"),
              "is already in use by another running application");
  }
}
