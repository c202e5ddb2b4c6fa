/*
 * Builds the table of variables that JVM option lines can refer to, keyed by name, each backed by
 * a provider asked for its string value later. The separator and logs-folder values are fixed when
 * the table is built. The two port values share one free-port finder, so within one table they
 * never get the same port. The agent library path joins the configured home with a
 * platform-specific relative path, and every failure surfaces as InvalidJvmOptionException.
 */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.StringUtil;
import com.jetbrains.launcher.util.java.CachingJvmOptionVariableValueProvider;
import com.jetbrains.launcher.util.java.InvalidJvmOptionException;
import com.jetbrains.launcher.util.java.JvmOptionVariableValueProvider;
import com.jetbrains.launcher.util.java.StringValueProvider;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class JvmOptionVariablesProvider {
  @NotNull private final Logger LOG = Logger.getLogger(JvmOptionVariablesProvider.class);

  @NotNull private final AppFiles myAppFiles;
  @NotNull private final AppConfig myAppConfig;

  public JvmOptionVariablesProvider(@NotNull AppFiles appFiles, @NotNull AppConfig appConfig) {
    myAppFiles = appFiles;
    myAppConfig = appConfig;
  }

  @NotNull
  public Map<String, JvmOptionVariableValueProvider> get() {
    // A new map and a new port finder are made on every call, so ports are kept distinct only
    // among the providers of one returned map.
    final Map<String, JvmOptionVariableValueProvider> result = new HashMap<String, JvmOptionVariableValueProvider>();
    result.put("FILE_SEPARATOR", new StringValueProvider(File.separator));
    result.put("APP_LOGS_DIR", new StringValueProvider(FileUtil.getShortPath(myAppFiles.getAppHome(), myAppFiles.getAppLogsFolder())));
    final FreePortProvider freePortProvider = new FreePortProvider();
    result.put("DEBUG_PORT", new JvmOptionVariableValueProvider() {
      @Override
      @NotNull
      public String get() throws InvalidJvmOptionException {
        try {
          // Each call asks the shared finder for a fresh port, so calling it twice yields two
          // different ports; an IOException from opening a socket becomes an
          // InvalidJvmOptionException.
          final int debugPort = freePortProvider.get();
          LOG.info("Debug port is " + debugPort);
          return String.valueOf(debugPort);
        }
        catch (IOException e) {
          throw new InvalidJvmOptionException("Failed to find free socket port for debug: " + e.getMessage(), e);
        }
      }
    });
    result.put("YOURKIT_AGENT_PORT", new JvmOptionVariableValueProvider() {
      @Override
      @NotNull
      public String get() throws InvalidJvmOptionException {
        try {
          final int agentPort = freePortProvider.get();
          LOG.info("YourKit agent port is " + agentPort);
          return String.valueOf(agentPort);
        }
        catch (IOException e) {
          throw new InvalidJvmOptionException("Failed to find free socket port for YourKit agent: " + e.getMessage(), e);
        }
      }
    } );
    // For example, a 64-bit JVM on Linux x86 gives the absolute form of
    // <home>/bin/linux-x86-64/libyjpagent.so.
    result.put("YOURKIT_AGENT_LIBRARY_PATH", new CachingJvmOptionVariableValueProvider() {
      @Override
      @NotNull
      protected String doGet() throws InvalidJvmOptionException {
        return new File(getYourKitHome(), getYourKitAgentLibraryRelativePath()).getAbsolutePath();
      }
    });
    return result;
  }

  @NotNull
  private String getYourKitHome() throws InvalidJvmOptionException {
    final String yourKitHomePath = myAppConfig.getYourKitHomePath();
    // An empty home path stops resolution with a message telling the user to set it through the
    // app script's configure command.
    if (StringUtil.isEmpty(yourKitHomePath)) {
      throw new InvalidJvmOptionException("Path to YourKit is not specified. To set it run the following command: " +
                                          myAppFiles.getAppScriptFile().getName() + " " + "configure" + " --" + "yourkit-home" + "=<YourKit Home>");
    }
    return yourKitHomePath;
  }

  @NotNull
  private static String getYourKitAgentLibraryRelativePath() throws InvalidJvmOptionException {
    if (SystemInfo.isWindows) {
      return SystemInfo.isJvm64Bit ? "bin/win64/yjpagent.dll" : "bin/win32/yjpagent.dll";
    }
    else if (SystemInfo.isMac) {
      return "bin/mac/libyjpagent.jnilib";
    }
    else {
      // Other systems need both a known OS and a known architecture; AMD maps to the same x86
      // folder, and any other combination is rejected with the OS name and architecture in the
      // message.
      final String os = SystemInfo.isLinux ? "linux" :
                        SystemInfo.isSolaris ? "solaris" :
                        SystemInfo.isFreeBSD ? "freebsd" :
                        SystemInfo.isAIX ? "aix" :
                        null;
      final String arch = SystemInfo.isX86 || SystemInfo.isAMD ? "x86" :
                          SystemInfo.isPPC ? "ppc" :
                          SystemInfo.isSPARC ? "sparc" :
                          null;
      if (os == null || arch == null) {
        throw new InvalidJvmOptionException("YourKit agent is not supported for your system (OS: " + SystemInfo.OS_NAME + ", arch: " + SystemInfo.OS_ARCH + ")");
      }

      return "bin/" + os + "-" + arch + "-" + (SystemInfo.isJvm64Bit ? "64" : "32") + "/libyjpagent.so";
    }
  }

  /**
   * Hands out local TCP ports that this finder has not returned before; myPorts records them for
   * the finder's whole life.
   */
  private class FreePortProvider {
    @NotNull private final Set<Integer> myPorts = new HashSet<Integer>();

    public int get() throws IOException {
      final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
      int availablePort;
      while (true) {
        // Port 0 lets the OS pick a free port; every socket stays open until the loop ends, so a
        // held port is not offered again, and a port returned earlier just triggers another try.
        final ServerSocket socket = new ServerSocket(0);
        sockets.add(socket);
        availablePort = socket.getLocalPort();
        if (myPorts.add(availablePort)) {
          break;
        }
      }
      //noinspection SynchronizationOnLocalVariableOrMethodParameter
      synchronized (sockets) {
        try {
          sockets.wait(1);
        }
        catch (InterruptedException e) {
          ExceptionUtil.logStackTrace(LOG, "Interrupted", e);
        }
      }
      // Every socket opened in the loop is closed and close failures are ignored, so the returned
      // port is no longer held when the caller gets it.
      for (ServerSocket socket : sockets) {
        try {
          socket.close();
        }
        catch (IOException ignore) {
        }
      }
      return availablePort;
    }
  }
}
