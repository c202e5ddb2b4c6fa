/*
 * Tests SimpleApplication with contexts built as dynamic proxies: the first application argument
 * names the main class and the remaining ones go to its main. It checks the status after start and
 * shutdown, and that startup fails and stays at STARTING when the class is missing, unknown or has
 * no main.
 */
package com.jetbrains.launcher.wrappers;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.CommandLine;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.exceptions.StartupException;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SimpleApplicationTest {
  /**
   * Static because the main it records is static; the tests read it after start.
   */
  static String[] ourMainArgs;

  public static class Main {
    public static void main(String[] args) {
      ourMainArgs = args;
    }
  }

  /**
   * Has no main method, so starting with it must fail.
   */
  public static class NoMain {
  }

  @Test
  public void startRunsMainClassAndShutdownReturnsSuggestedCode() throws Exception {
    SimpleApplication app = new SimpleApplication();
    app.start(startupContext(Main.class.getName(), "a", "b"));
    assertArrayEquals(new String[]{"a", "b"}, ourMainArgs);
    // null is passed as the status context, which the assertion shows is accepted.
    assertTrue(app.getStatus(null).is(Status.RUNNING));

    // Shutdown must return the exit code this context suggests, and the status moves to
    // SHUTTING_DOWN.
    ShutdownContext shutdown = context(ShutdownContext.class, "getSuggestedExitCode", AppExitCode.RESTART);
    assertEquals(AppExitCode.RESTART, app.shutdown(shutdown));
    assertTrue(app.getStatus(null).is(Status.SHUTTING_DOWN));
  }

  @Test
  public void wrongArgumentsFailStartup() throws Exception {
    // Traced cases: no arguments, an unknown class name, and a class without main each throw
    // StartupException.
    for (String[] args : new String[][]{{}, {"no.such.Main"}, {NoMain.class.getName()}}) {
      SimpleApplication app = new SimpleApplication();
      try {
        app.start(startupContext(args));
        fail("started with " + Arrays.toString(args));
      }
      catch (StartupException e) {
        // A failed start leaves the status at STARTING instead of moving it to RUNNING.
        assertTrue(app.getStatus(null).is(Status.STARTING));
      }
    }
  }

  /**
   * Only getCommandLine is answered, and its CommandLine gives back the arguments as the
   * application arguments.
   */
  private static StartupContext startupContext(String... args) {
    final List<String> arguments = Arrays.asList(args);
    CommandLine commandLine = new CommandLine() {
      public List<String> getApplicationArguments() {
        return arguments;
      }
    };
    return context(StartupContext.class, "getCommandLine", commandLine);
  }

  /** A context that answers the one method the wrapper calls. */
  private static <T> T context(Class<T> type, final String method, final Object value) {
    // Arguments are ignored, and any other method throws UnsupportedOperationException with its
    // name, so the test fails if the wrapper calls something more.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
      if (m.getName().equals(method)) return value;
      throw new UnsupportedOperationException(m.getName());
    }));
  }
}
