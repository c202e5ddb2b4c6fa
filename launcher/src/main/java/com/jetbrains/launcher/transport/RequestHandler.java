package com.jetbrains.launcher.transport;

import org.jetbrains.annotations.NotNull;

/**
 * Callback that handles one request and answers it through the given writer.
 */
public interface RequestHandler {
  void processRequest(@NotNull Request request, @NotNull ResponseWriter writer) throws Exception;
}
