/*
 * Starts the application in a copied home and checks dump, launcher dump, launcher version and
 * attach against it. dumpedFile relies on the short form printing only the dump's path, which it
 * checks names a non-empty file.
 */
package com.jetbrains.launcher.it;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Dumps, attaching and the launcher's own information, on a running application. */
public class DiagnosticsIT {
  @Rule public TestHome myHome = new TestHome();

  /**
   * Runs a dump command that must end with 0 and print the path of the file it wrote.
   */
  private File dumpedFile(String... args) throws Exception {
    TestHome.Result result = myHome.run(args);
    assertEquals(result.toString(), 0, result.code);
    File file = new File(result.out.trim());
    assertTrue(result.toString(), file.isFile() && file.length() > 0);
    return file;
  }

  @Test
  public void dumpsWriteFilesAndPrintTheirPaths() throws Exception {
    assertEquals(0, myHome.run("start").code);
    // The printed path is compared with the canonical logs folder, so the path itself must be
    // canonical.
    assertTrue(dumpedFile("dump", "threads", "short").getParentFile().equals(myHome.file("logs").getCanonicalFile()));
    assertTrue(dumpedFile("dump", "heap", "short").getName().endsWith(".hprof"));
    assertTrue(dumpedFile("launcher", "dump", "threads", "to-file", "short").getName().startsWith("launcher-threads-"));
    assertTrue(dumpedFile("launcher", "dump", "heap", "short").getName().startsWith("launcher-heap-"));
    // Without short, the path follows a sentence.
    assertTrue(myHome.run("dump", "threads").out.startsWith("Threads were dumped to the file: "));
    assertEquals("1.0-SNAPSHOT\n", myHome.run("launcher", "version").out);
  }

  @Test
  public void attachStreamsTheApplicationConsoleUntilItStops() throws Exception {
    assertEquals(0, myHome.run("start", "--debug").code);
    Process attach = myHome.start("attach");
    // Waits up to 100 × 100 ms for the wrapper log to show the attach request, so attach is
    // connected before the shutdown happens.
    for (int i = 0; i < 100 && !myHome.read("logs/app-wrapper.log").contains("/attach"); i++) Thread.sleep(100);
    assertEquals(0, myHome.run("stop").code);
    TestHome.Result attached = TestHome.finish(attach);
    assertEquals(attached.toString(), 0, attached.code);
    assertTrue(attached.toString(), (attached.out + attached.err).contains("Shutdown requested"));
  }
}
