/*
 * Dispatches each request to the RequestHandler registered for its exact URL. processRequest
 * always attempts a response: 404 when no handler matches, 500 with "No response" when the handler
 * wrote nothing, and 500 with the exception message when the handler throws. Frequent URLs only
 * affect whether a request is logged.
 */
package com.jetbrains.launcher.transport;

import com.jetbrains.launcher.log.ServerLogger;
import com.jetbrains.launcher.util.DevUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class Server extends AbstractServer {

  @NotNull private final Map<String, RequestHandler> myHandlers = new HashMap<>();
  @NotNull private final Set<String> myFrequentUrls = new HashSet<>();

  public Server(@NotNull String threadName, @NotNull ServerLogger logger) throws IOException {
    super(threadName, logger);
  }

  public void addHandler(@NotNull String url, @NotNull RequestHandler handler) {
    myHandlers.put(url, handler);
  }

  public void addFrequentUrl(@NotNull String url) {
    myFrequentUrls.add(url);
  }

  @Override
  protected boolean mustLogRequest(@NotNull Request request) {
    // Requests to URLs marked frequent are not logged, but in dev mode every request is logged.
    return !myFrequentUrls.contains(request.getURL()) || DevUtil.isDevMode();
  }

  @Override
  protected void processRequest(@NotNull Request request, @NotNull ResponseWriter responseWriter) throws IOException {
    String url = request.getURL();
    // Lookup is by exact string, so "/status" and "/status/" need separate handlers.
    RequestHandler handler = myHandlers.get(url);
    if (handler == null) {
      log("Handler is not registered for request: " + request.describe());
      responseWriter.write(new Response(HttpURLConnection.HTTP_NOT_FOUND, "URL \"" + url + "\" is not found"));
      return;
    }

    try {
      handler.processRequest(request, responseWriter);
      // Covers handlers that return normally without writing anything.
      if (!responseWriter.isResponseWritten()) {
        responseWriter.write(new Response(HttpURLConnection.HTTP_INTERNAL_ERROR, "No response"));
      }
    }
    catch (Throwable e) {
      log("Failed to process request (" + request.describe() +")", e);
      // If the exception has no message, null is passed to the Response.
      responseWriter.write(new Response(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage()));
    }
  }
}
