/*
 * Combines both logging contracts so one object can serve either role.
 */
package com.jetbrains.launcher.log;

public interface AppWrapperLoggerEx extends AppWrapperLogger, ServerLogger {
}
