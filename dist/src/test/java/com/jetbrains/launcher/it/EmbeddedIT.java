/*
 * Loads the launcher jars of a copied home into a separate class loader and calls
 * MainEmbedded.main reflectively, one command per call on a fresh thread, capturing stdout and the
 * exit code. The shared myDestroyer holder is handed to every call; after an embedded start the
 * test runs the Runnable left in it and expects the application process to end.
 */
package com.jetbrains.launcher.it;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** MainEmbedded.main called in this JVM, as a host program calls it, on a copy of the home. */
public class EmbeddedIT {
  @Rule public TestHome myHome = new TestHome();

  private Method myMain;
  /**
   * Passed to each main call; after an embedded start it holds the Runnable that the test runs to
   * stop that start.
   */
  private final AtomicReference<Runnable> myDestroyer = new AtomicReference<>();
  private String myOut;

  @Test
  public void statusStartStopAndTheDestroyerOfAStart() throws Exception {
    List<URL> jars = new ArrayList<>();
    // Every jar directly in launcher/lib; the loader below has the platform loader as parent, so
    // launcher classes come only from these jars and not from the test classpath.
    for (File jar : myHome.file("launcher/lib").listFiles((dir, name) -> name.endsWith(".jar"))) jars.add(jar.toURI().toURL());
    // not closed: the thread of an embedded start still loads classes after the destroyer stopped it
    URLClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    // main takes stdout, stderr, stdin, an environment map, the destroyer holder and the
    // arguments, and returns the exit code as an Integer.
    myMain = loader.loadClass("com.jetbrains.launcher.ep.MainEmbedded").getMethod("main",
      PrintStream.class, PrintStream.class, InputStream.class, Map.class, AtomicReference.class, String[].class);

    assertEquals(1, call("status"));
    assertTrue(myOut, myOut.contains("Sample application is not running"));
    assertEquals(0, call("start"));
    assertTrue(myOut, myOut.contains("Sample application is running"));
    assertEquals(0, call("status"));
    assertEquals(0, call("stop"));
    assertTrue(myOut, myOut.contains("Sample application has shut down"));

    assertEquals(0, call("start"));
    ProcessHandle app = ProcessHandle.of(Long.parseLong(myHome.read("logs/app.pid").trim())).orElseThrow();
    // Stops the second start through the destroyer instead of the stop command; the application
    // must then exit within 30 seconds, and status then reports 1.
    myDestroyer.get().run();
    app.onExit().get(30, TimeUnit.SECONDS);
    assertEquals(1, call("status"));
  }

  /** Each call runs on a thread of its own: the launcher keeps a run's state with its threads. */
  private int call(String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // One-element array, so the lambda can hand back either the return value or the reflective
    // exception.
    Object[] code = new Object[1];
    Thread thread = new Thread(() -> {
      try {
        // Stderr goes to a discarded buffer, stdin is empty, and the environment is a copy of this
        // JVM's.
        code[0] = myMain.invoke(null, new PrintStream(out, true), new PrintStream(new ByteArrayOutputStream(), true),
                                new ByteArrayInputStream(new byte[0]), new HashMap<>(System.getenv()), myDestroyer, args);
      }
      catch (ReflectiveOperationException e) {
        code[0] = e;
      }
    });
    thread.start();
    thread.join();
    myOut = out.toString();
    // A failure inside main arrives as an InvocationTargetException and is rethrown here, on the
    // test thread.
    if (code[0] instanceof Exception) throw (Exception)code[0];
    return (Integer)code[0];
  }
}
