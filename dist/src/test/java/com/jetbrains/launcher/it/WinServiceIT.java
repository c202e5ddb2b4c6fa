package com.jetbrains.launcher.it;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The service commands that run here with a Windows os.name (see README). */
public class WinServiceIT {
  @Rule public TestHome myHome = new TestHome();

  @Before
  public void onWindows() {
    myHome.env.put("JDK_JAVA_OPTIONS", "-Dos.name=\"Windows 10\"");
  }

  @Test
  public void prepareConfigWritesTheServiceSettingsAndConfigureUpdatesThem() throws Exception {
    TestHome.Result prepare = myHome.run("service", "prepare-config");
    assertEquals(prepare.toString(), 0, prepare.code);
    String settings = myHome.read("conf/launcher.service.settings.xml");
    assertTrue(settings, settings.contains("<name>sample_application</name>") && settings.contains("<workDir>..</workDir>"));
    assertTrue(settings, settings.contains("<logsDir>../logs</logsDir>") && settings.contains("<timeoutMinutes>1</timeoutMinutes>"));
    assertTrue(settings, settings.contains("###-STARTED-f0SJK3P4wGKm6dOdWlouxGHLBO5Pogsbq27V7h9M-###") && !settings.contains("#%$!"));

    TestHome.Result configure = myHome.run("service", "configure", "--launcher", "--stop-timeout-seconds=200");
    assertEquals(configure.toString(), 0, configure.code);
    assertTrue(myHome.read("conf/launcher.service.settings.xml").contains("<timeoutMinutes>4</timeoutMinutes>"));
  }

  @Test
  public void helpListsServiceOnlyOnWindows() throws Exception {
    TestHome.Result help = myHome.run("help");
    assertTrue(help.toString(), help.err.contains("\n  service\n") && !help.err.contains("\n  daemon\n"));
  }
}
