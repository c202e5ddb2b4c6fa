/*
 * Gathers shared transport settings: the loopback host address, system property names for launcher
 * directories, log level, service flag and start kind, their defaults, request paths for status,
 * dumps, attach, restart and stop, query parameter names, and response codes.
 */
package com.jetbrains.launcher.transport;

import com.jetbrains.launcher.LogLevel;
import com.jetbrains.launcher.StartKind;

import org.jetbrains.annotations.NotNull;

public interface TransportConstants extends CoreTransportConstants, AppRuntimeTransportConstants {
  @NotNull String HOST = "127.0.0.1";

  @NotNull String BASE_DIR_PROPERTY = "launcher.base.dir";
  @NotNull String APP_CONF_DIR_PROPERTY = "launcher.app.conf.dir";
  @NotNull String APP_LIB_DIR_PROPERTY = "launcher.app.lib.dir";
  @NotNull String APP_LOGS_DIR_PROPERTY = "launcher.app.logs.dir";
  @NotNull String LAUNCHER_LOGS_DIR_PROPERTY = "launcher.logs.dir";
  @NotNull String LOG_LEVEL_PROPERTY = "launcher.log.level";
  @NotNull String IS_SERVICE_PROPERTY = "launcher.is.service";
  @NotNull String START_KIND_PROPERTY = "launcher.start.kind";

  @NotNull LogLevel DEFAULT_LOG_LEVEL = LogLevel.INFO;
  @NotNull StartKind DEFAULT_START_KIND = StartKind.FIRST_START;

  @NotNull String STATUS_URL = "/status";
  @NotNull String DUMP_THREADS_URL = "/dumpThreads";
  @NotNull String DUMP_HEAP_URL = "/dumpHeap";
  @NotNull String ATTACH_URL = "/attach";
  @NotNull String RESTART_URL = "/restart";
  @NotNull String STOP_URL = "/stop";

  @NotNull String SOFT_PARAM = "soft";
  @NotNull String STDERR_PARAM = "stderr";

  /**
   * 200 and 204 are HTTP's OK and No Content codes; 401, 404 and 500 are Unauthorized, Not Found
   * and Internal Server Error.
   */
  int RESPONSE_CODE_OK_STREAM = 200;
  int RESPONSE_CODE_OK = 204;
  int RESPONSE_CODE_UNAUTHORIZED = 401;
  int RESPONSE_CODE_NOT_FOUND = 404;
  int RESPONSE_CODE_ERROR = 500;
}
