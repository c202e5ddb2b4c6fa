/*
 * Checks the commands that report configuration: get for each resolved property, java print, set
 * and reset, list jvm-options, get-app-launch-command and get-launch-info. The java test writes
 * small shell scripts as Java executables. One never answers and must be refused; the other logs
 * each run and forwards to this JVM's java, showing that the start script uses the set Java until
 * reset.
 */
package com.jetbrains.launcher.it;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import static com.jetbrains.launcher.it.TestHome.assertRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reading the configuration: get, java, list jvm-options, get-app-launch-command, get-launch-info. */
public class SettingsIT {
  @Rule public TestHome myHome = new TestHome();

  @Test
  public void getPrintsResolvedProperties() throws Exception {
    String home = myHome.home.getCanonicalPath();
    // Path properties resolve under the canonical home; both timeouts are the 30 that TestHome
    // writes.
    String[][] expected = {{"display-name", "sample application"}, {"description", "Stand-in application of the launcher"},
      {"win-service-name", "sample_application"}, {"mac-daemon-label", "sample.application"}, {"mac-daemon-user", "root"},
      {"start-timeout-seconds", "30"}, {"stop-timeout-seconds", "30"}, {"base-dir", home}, {"conf-dir", home + "/conf"},
      {"lib-dir", home + "/lib"}, {"logs-dir", home + "/logs"}, {"launcher.logs-dir", home + "/logs"}};
    for (String[] property : expected) {
      assertEquals(property[0], property[1] + "\n", myHome.run("get", property[0]).out);
    }
    // Exit 1 for a known property with no value here, against 2 for an unknown name.
    assertEquals(1, myHome.run("get", "yourkit-home").code);
    assertRun(2, myHome.run("get", "no-such-property"), "property: no-such-property");
  }

  @Test
  public void javaSetIsHonouredByTheStartScriptUntilReset() throws Exception {
    String java = ProcessHandle.current().info().command().get();
    // By default java print names the JVM running this test; both sides are made canonical before
    // comparing.
    assertEquals(new File(java).getCanonicalPath(), new File(myHome.run("java", "print").out.trim()).getCanonicalPath());
    assertRun(2, myHome.run("java", "set", "/no/such/java"), "Path does not exist");
    assertRun(2, myHome.run("java", "set", myHome.file("lib").getPath()), "Invalid Java executable");
    // a Java that does not answer within the 30 seconds is refused and ended
    myHome.write("slow-java/bin/java", "#!/bin/sh\necho $$ > " + myHome.file("slow-java.pid") + "\nexec sleep 300\n");
    assertTrue(myHome.file("slow-java/bin/java").setExecutable(true));
    // exec lets sleep keep the pid that the script wrote, so that pid is the process the launcher
    // must end.
    assertRun(2, myHome.run("java", "set", myHome.file("slow-java").getPath()), "Invalid Java executable");
    // Waits up to 10 seconds for that process to exit; if it is already gone there is nothing to
    // wait for, and a timeout fails the test.
    ProcessHandle.of(Long.parseLong(myHome.read("slow-java.pid").trim()))
      .ifPresent(slowJava -> slowJava.onExit().orTimeout(10, TimeUnit.SECONDS).join());

    // a Java that leaves a mark where it is run
    File marks = myHome.file("java-runs.txt");
    myHome.write("my-java/bin/java", "#!/bin/sh\necho run >> " + marks + "\nexec " + java + " \"$@\"\n");
    assertTrue(myHome.file("my-java/bin/java").setExecutable(true));
    assertEquals(0, myHome.run("java", "set", myHome.file("my-java").getPath()).code);
    // The check done by java set already ran the script, so the marks are cleared before status.
    marks.delete();
    assertEquals(1, myHome.run("status").code);
    // status ran through the set Java even though it exits 1 for a stopped application.
    assertTrue(marks.isFile());

    assertEquals(0, myHome.run("java", "reset").code);
    // reset leaves the hint file behind as a .bak; a second reset ends with 3.
    assertTrue(myHome.file("conf/app.java.hint.bak").isFile());
    assertEquals(3, myHome.run("java", "reset").code);
  }

  @Test
  public void launchInformationOfTheNextStart() throws Exception {
    // The copied home's only JVM option.
    assertEquals("-Xmx256m\n", myHome.run("list", "jvm-options").out);
    String command = myHome.run("get-app-launch-command").out;
    assertTrue(command, command.contains(" -Xmx256m -jar launcher/lib/app-wrapper/launcher-app-wrapper.jar AppStarter " +
                                         "com.jetbrains.launcher.wrappers.SimpleApplication sample.SampleApp\n"));
    assertTrue(command, command.contains("-Dlauncher.app.home=" + myHome.home.getCanonicalPath() + "\n"));
    String info = myHome.run("get-launch-info").out;
    assertTrue(info, info.contains("java.version=" + System.getProperty("java.version") + "\njvm.options=-Xmx256m\n"));
    // on Windows the application started in the background runs without a console
    myHome.env.put("JDK_JAVA_OPTIONS", "-Dos.name=\"Windows 10\"");
    command = myHome.run("get-app-launch-command").out;
    assertTrue(command, command.contains("/bin/javaw.exe "));
  }
}
