/*
 * Runs the launcher inside a host process instead of as a JVM entry point. The host supplies the
 * output streams, input and environment, and gets the exit code back as a return value instead of
 * a process exit. Before calling Main.doMain in embedded mode, it stores a Runnable in
 * destroyerRef that calls destroyAll on the current Destroyer, so the host can trigger that
 * cleanup itself.
 */
package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.JLThread;
import com.jetbrains.launcher.ProcessEnvironment;
import com.jetbrains.launcher.log.Console;
import com.jetbrains.launcher.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class MainEmbedded {
  public static int main(@NotNull final PrintStream stdout,
                         @NotNull final PrintStream stderr,
                         @NotNull InputStream stdin,
                         @NotNull final Map<String, String> env,
                         @NotNull AtomicReference<Runnable> destroyerRef,
                         @NotNull final String[] args) {
    Console.set(stdout, stderr);
    initThreadPrefix(AppHome.get(), args);
    ProcessEnvironment.set(env);
    FileUtil.close(stdin);
    final Destroyer destroyer = Destroyer.get();
    destroyerRef.set(new Runnable() {
      public void run() {
        destroyer.destroyAll();
      }
    });
    try {
      return Main.doMain(args, true);
    }
    finally {
      // Console output is flushed even when doMain throws, so buffered text still reaches the
      // host's streams.
      Console.flush();
    }
  }


  public static void initThreadPrefix(@NotNull File appHome, @NotNull String[] args) {
    // The prefix holds the home path and the argument list, for example "[EMBEDDED-LAUNCHER]
    // [/opt/app] [start] ".
    JLThread.setPrefix("[EMBEDDED-LAUNCHER] [" + appHome.getAbsolutePath() + "] " + Arrays.asList(args) + " ");
  }
}
