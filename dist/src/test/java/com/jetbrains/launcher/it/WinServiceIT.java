/*
 * Runs the service commands with os.name set to Windows 10 through JDK_JAVA_OPTIONS. It checks the
 * XML settings that prepare-config and configure write, and the help list. Install and uninstall
 * run with ../stubs/bin first on PATH and their state file in the temporary root, under a JDK 25
 * that secondJdk finds in /usr/lib/jvm.
 */
package com.jetbrains.launcher.it;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static com.jetbrains.launcher.it.TestHome.assertRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The service commands that run here with a Windows os.name (see README): sc.exe and JetService.exe are stand-ins. */
public class WinServiceIT {
  @Rule public TestHome myHome = new TestHome();

  @Before
  public void onWindows() {
    // Applied to every JVM that bin/app.sh starts in each test.
    myHome.env.put("JDK_JAVA_OPTIONS", "-Dos.name=\"Windows 10\"");
  }

  @Test
  public void prepareConfigWritesTheServiceSettingsAndConfigureUpdatesThem() throws Exception {
    TestHome.Result prepare = myHome.run("service", "prepare-config");
    assertEquals(prepare.toString(), 0, prepare.code);
    String settings = myHome.read("conf/launcher.service.settings.xml");
    assertTrue(settings, settings.contains("<name>sample_application</name>") && settings.contains("<workDir>..</workDir>"));
    // A 30-second stop timeout gives 1 minute.
    assertTrue(settings, settings.contains("<logsDir>../logs</logsDir>") && settings.contains("<timeoutMinutes>1</timeoutMinutes>"));
    assertTrue(settings, settings.contains("###-STARTED-f0SJK3P4wGKm6dOdWlouxGHLBO5Pogsbq27V7h9M-###") && !settings.contains("#%$!"));

    TestHome.Result configure = myHome.run("service", "configure", "--launcher", "--stop-timeout-seconds=200");
    assertEquals(configure.toString(), 0, configure.code);
    // 200 seconds give 4 minutes.
    assertTrue(myHome.read("conf/launcher.service.settings.xml").contains("<timeoutMinutes>4</timeoutMinutes>"));
  }

  @Test
  public void helpListsServiceOnlyOnWindows() throws Exception {
    TestHome.Result help = myHome.run("help");
    assertTrue(help.toString(), help.err.contains("\n  service\n") && !help.err.contains("\n  daemon\n"));
  }

  @Test
  public void installAndUninstallRegisterTheServiceUnderTheSecondJdk() throws Exception {
    myHome.env.put("JAVA_HOME", secondJdk().getPath());
    myHome.env.put("PATH", new File("../stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    // Keeps the services state in the temporary root, so each test begins with no service
    // installed.
    myHome.env.put("WIN_SERVICES_STATE", new File(myHome.home.getParentFile(), "win-services.state").getPath());

    assertRun(0, myHome.run("service", "install", "/runAsSystem"), "Service sample_application installed");
    assertTrue(myHome.file("conf/launcher.service.settings.xml").isFile());
    // A second install under the same name ends with 3, as does a second uninstall.
    assertRun(3, myHome.run("service", "install", "/runAsSystem"), "already exists");
    assertRun(0, myHome.run("service", "uninstall"), "Service sample_application deleted");
    assertFalse(myHome.file("conf/launcher.service.settings.xml").exists());
    assertRun(3, myHome.run("service", "uninstall"), "service is not installed");
  }

  /** Java 17 starts no process under a Windows os.name; Java 25, the machine's second JDK, does. */
  private static File secondJdk() throws IOException {
    // A missing or unreadable /usr/lib/jvm counts as empty and leads to the AssertionError below.
    File[] jdks = new File("/usr/lib/jvm").listFiles();
    for (File jdk : jdks == null ? new File[0] : jdks) {
      File release = new File(jdk, "release");
      if (release.isFile() && Files.readString(release.toPath()).contains("JAVA_VERSION=\"25")) return jdk;
    }
    throw new AssertionError("No Java 25 JDK in /usr/lib/jvm: the service install and uninstall run only under it");
  }
}
