/*
 * JUnit rule that copies an assembled home into a fresh temporary folder before each test, runs
 * its bin/app.sh there through /bin/sh, and deletes it all afterwards. start launches a process
 * with env applied, finish drains its output and waits for it, and run combines the two. After a
 * test, a remaining logs/launcher.lock triggers kill, so no launcher outlives its home.
 */
package com.jetbrains.launcher.it;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * A copy of the assembled application home in a temporary folder, whose bin/app.sh the tests run
 * as a user would; the launcher it started is stopped at the end.
 */
public class TestHome extends ExternalResource {
  /**
   * Created in before and deleted in after; home lives inside it.
   */
  private final TemporaryFolder myTemp = new TemporaryFolder();
  private final String mySource;
  /**
   * Extra environment for every later start, overriding inherited values; tests fill it before
   * running commands.
   */
  public final Map<String, String> env = new HashMap<>();
  /**
   * Set by before; null until the rule has run.
   */
  public File home;

  public TestHome() {
    this("target/app-home");
  }

  /** A copy of another assembled home, e.g. target/cmd-app-home. */
  public TestHome(String source) {
    mySource = source;
  }

  public static class Result {
    public final int code;
    public final String out;
    public final String err;

    Result(int code, String out, String err) {
      this.code = code;
      this.out = out;
      this.err = err;
    }

    @Override
    public String toString() {
      return "exit " + code + "\n--- stdout:\n" + out + "--- stderr:\n" + err;
    }
  }

  @Override
  protected void before() throws Throwable {
    myTemp.create();
    home = new File(myTemp.getRoot(), "home");
    Path source = new File(mySource).toPath();
    try (Stream<Path> paths = Files.walk(source)) {
      for (Path path : (Iterable<Path>)paths::iterator) {
        // Relativizing to a string keeps the target inside home; the first path walked is the
        // source itself, which maps to home. Files.walk lists each folder before its contents, so
        // folders exist before their files are copied.
        Path target = home.toPath().resolve(source.relativize(path).toString());
        if (Files.isDirectory(path)) Files.createDirectories(target);
        else Files.copy(path, target);
      }
    }
    // quick failures: the application gets 30 seconds to start and stop
    write("conf/app.launch.config", "start-timeout-seconds=30\nstop-timeout-seconds=30\n");
  }

  @Override
  protected void after() {
    try {
      // Kill failures are swallowed so the temporary folder is still deleted.
      if (new File(home, "logs/launcher.lock").exists()) run("kill");
    }
    catch (Exception ignore) {
    }
    myTemp.delete();
  }

  public File file(String path) {
    return new File(home, path);
  }

  public void write(String path, String text) throws IOException {
    // Creates any missing parent folders first.
    Files.createDirectories(file(path).toPath().getParent());
    Files.writeString(file(path).toPath(), text);
  }

  public String read(String path) throws IOException {
    return Files.readString(file(path).toPath());
  }

  /** Asserts the exit code and a text in the output of a run. */
  public static void assertRun(int code, Result result, String expectedText) {
    Assert.assertEquals(result.toString(), code, result.code);
    Assert.assertTrue(result.toString(), (result.out + result.err).contains(expectedText));
  }

  /** Starts bin/app.sh with the arguments. */
  public Process start(String... args) throws IOException {
    // Running through /bin/sh means app.sh does not need to be executable.
    List<String> command = new ArrayList<>(Arrays.asList("/bin/sh", file("bin/app.sh").getAbsolutePath()));
    command.addAll(Arrays.asList(args));
    // With the home as working folder, relative paths given to the commands resolve against it.
    ProcessBuilder builder = new ProcessBuilder(command).directory(home);
    builder.environment().putAll(env);
    return builder.start();
  }

  /** Runs bin/app.sh with the arguments to its end. */
  public Result run(String... args) throws Exception {
    return finish(start(args));
  }

  public static Result finish(Process process) throws Exception {
    // Closing stdin gives the script end of input at once.
    process.getOutputStream().close();
    StringBuilder err = new StringBuilder();
    // Stderr is drained on its own thread while stdout is read here, so neither full pipe can
    // block the script.
    Thread errReader = new Thread(() -> {
      try {
        err.append(new String(process.getErrorStream().readAllBytes()));
      }
      catch (IOException ignore) {
      }
    });
    errReader.start();
    String out = new String(process.getInputStream().readAllBytes());
    // The 120-second limit starts only once stdout has closed.
    if (!process.waitFor(120, TimeUnit.SECONDS)) throw new AssertionError("bin/app.sh did not end");
    errReader.join();
    return new Result(process.exitValue(), out, err.toString());
  }
}
