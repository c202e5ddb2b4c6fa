/*
 * Integration test that runs the built app-wrapper jar in a child JVM against a temporary home and
 * talks to it as the launcher does. createHome lays out lib and logs, packs the compiled
 * SampleApplication classes into lib/sample.jar and creates the launcher's runtime flag files.
 * startWrapper builds the java -jar command from the entry point, wrapper class and arguments, and
 * passes the home under the launcher.app.home key. Tests that send requests first wait for
 * logs/app.port, then use the port and token it holds. The relative target paths mean the tests
 * need the module built and the working directory at the module root.
 */
package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.AppFilesImpl;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.transport.Client;
import com.jetbrains.launcher.transport.ConnectionData;
import com.jetbrains.launcher.transport.NoResponseException;
import com.jetbrains.launcher.transport.Request;
import com.jetbrains.launcher.transport.Response;
import com.jetbrains.launcher.util.CmdUtil;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.JavaUtil;
import com.jetbrains.launcher.util.RuntimeUtil;
import com.jetbrains.launcher.wrappers.SimpleApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Starts the application wrapper jar the way the launcher does, on a home holding the sample application. */
public class AppWrapperIT {
  @Rule public TemporaryFolder myTemp = new TemporaryFolder();
  private File myHome;
  private File myLogs;

  @Before
  public void createHome() throws Exception {
    myHome = myTemp.getRoot();
    myLogs = new File(myHome, "logs");
    FileUtil.mkdirs(new File(myHome, "lib"));
    FileUtil.mkdirs(myLogs);
    // getPackageName needs Java 9 or newer. Dots become slashes to form the jar folder, so
    // com.jetbrains.launcher.ep gives com/jetbrains/launcher/ep/.
    String folder = SampleApplication.class.getPackageName().replace('.', '/') + "/";
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(myHome, "lib/sample.jar")))) {
      // The prefix filter also picks up nested classes compiled to SampleApplication$ files, so
      // they go into the jar with the main class.
      for (File classFile : new File("target/test-classes", folder).listFiles((dir, name) -> name.startsWith("SampleApplication"))) {
        jar.putNextEntry(new ZipEntry(folder + classFile.getName()));
        jar.write(Files.readAllBytes(classFile.toPath()));
      }
    }
    // the launcher's own runtime files, which the wrapper watches
    for (String name : new String[]{"launcher.lock", "launcher.home", "launcher.pid"}) FileUtil.setFileFlag(new File(myLogs, name));
  }

  private Process startWrapper(String entryPoint, String wrapperClass, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList(JavaUtil.getCurrentJavaExecutablePath(), "-jar",
                                                     new File("target/lib/app-wrapper/launcher-app-wrapper.jar").getAbsolutePath(),
                                                     entryPoint, wrapperClass));
    cmd.addAll(Arrays.asList(args));
    return CmdUtil.executeJava(myHome, cmd, Collections.singletonMap("launcher.app.home", myHome.getAbsolutePath()));
  }

  private void waitForConnectionData() throws Exception {
    File portFile = new File(myLogs, "app.port");
    // Polls up to 300 times, 100 ms apart, about 30 s in all, until the file holds digits, a colon
    // and 32 more characters, such as 54321: followed by a 32-character token. On timeout it
    // returns quietly, and the test's later steps fail.
    for (int i = 0; i < 300 && !(portFile.isFile() && FileUtil.loadText(portFile).matches("\\d+:.{32}")); i++) Thread.sleep(100);
  }

  /** Sends the request; null when the process ended before it answered, as it may on /stop and /restart. */
  private Response send(String url) throws Exception {
    // Connection data is loaded from the home on every call; only the home argument of
    // AppFilesImpl is given and the other five are null.
    ConnectionData data = RuntimeUtil.loadConnectionData(new AppFilesImpl(myHome, null, null, null, null, null));
    try (Client client = new Client(data.getPort())) {
      // 30 is passed to send as its wait limit.
      return client.send(new Request(url, data.getAuthToken(), null), 30);
    }
    catch (NoResponseException e) {
      return null;
    }
  }

  @Test
  public void appStarterRunsMainClassAnswersStatusAndStops() throws Exception {
    // SimpleApplication is the wrapper class; the sample class name and the arguments a and b
    // follow it, and the last assertion finds them echoed in the child's output.
    Process process = startWrapper("AppStarter", SimpleApplication.class.getName(), SampleApplication.class.getName(), "a", "b");
    waitForConnectionData();

    // The wrapper is expected to write its own process id to logs/app.pid.
    assertEquals(String.valueOf(process.pid()), FileUtil.loadText(new File(myLogs, "app.pid")));
    assertTrue(StatusDescriptor.parse(send("/status").getText()).is(Status.RUNNING));
    // The reply is not checked, since send returns null when the process exits before answering.
    send("/stop");
    assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    assertEquals(AppExitCode.EXIT.getValue(), process.exitValue());
    // Standard output is read only after the process has ended; the text "started with a b" shows
    // that the arguments arrived in order.
    assertTrue(new String(process.getInputStream().readAllBytes()).contains("started with a b"));
  }

  @Test
  public void applicationFacadeReportsItsOwnStatusAndStops() throws Exception {
    // Here the sample itself is the wrapper class, so the status text comes from the application,
    // "RUNNING:ready".
    Process process = startWrapper("AppStarter", SampleApplication.class.getName());
    waitForConnectionData();

    assertEquals("RUNNING:ready", send("/status").getText());
    send("/restart");
    assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    assertEquals(AppExitCode.RESTART.getValue(), process.exitValue());
    // The stop reason RESTART is expected in stopped.txt in the home, matching the RESTART exit
    // code.
    assertEquals("RESTART", FileUtil.loadText(new File(myHome, "stopped.txt")));
  }

  @Test
  public void appConfiguratorHandsPropertiesToTheApplication() throws Exception {
    // AppConfigurator needs no port and runs to completion; "--a=1" and "--b two" must both become
    // properties, as configured.txt shows.
    Process process = startWrapper("AppConfigurator", SampleApplication.class.getName(), "--a=1", "--b", "two");
    assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    assertEquals(LauncherExitCode.OK.getValue(), process.exitValue());
    assertEquals("{a=1, b=two}", FileUtil.loadText(new File(myHome, "configured.txt")));

    // A trailing "--a" with no value must end with the ERROR exit code.
    process = startWrapper("AppConfigurator", SampleApplication.class.getName(), "--a");
    assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    assertEquals(LauncherExitCode.ERROR.getValue(), process.exitValue());
  }
}
