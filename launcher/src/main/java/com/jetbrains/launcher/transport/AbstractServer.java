/*
 * Base for a local request server. It listens on a port the system picks and hands each accepted
 * connection to a pooled worker. The worker reads one serialized request, checks its auth token
 * and passes it to the subclass. Clients learn the port and token from getConnectionData. Worker
 * futures are tied to their requests through the critical-requests holder, so shutdown can wait
 * for critical ones before stopping the pool and closing the socket.
 */
package com.jetbrains.launcher.transport;

import com.jetbrains.launcher.JLThread;
import com.jetbrains.launcher.log.ServerLogger;
import com.jetbrains.launcher.util.DateUtil;
import com.jetbrains.launcher.util.NamedDaemonThreadFactory;
import com.jetbrains.launcher.util.RandomStringGenerator;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractServer extends JLThread {
  private static final int SOCKET_READ_TIMEOUT = 30000;

  // Only a request and the strings and map of its params are read before the auth token is checked.
  @NotNull
  private static final ObjectInputFilter REQUEST_FILTER =
    ObjectInputFilter.Config.createFilter(Request.class.getName() + ";java.lang.String;java.util.*;!*");

  @NotNull
  private final ServerSocket myServerSocket;

  @NotNull
  private final ExecutorService myExecutor;

  /**
   * Set only while a worker serves a connection, so log lines from that thread name the peer.
   */
  @NotNull
  private final ThreadLocal<Socket> myConnectedSocket = new ThreadLocal<Socket>();

  @NotNull
  private final CriticalRequestsHolder myCriticalRequestsHolder = new CriticalRequestsHolder();

  @NotNull
  private final String myAuthToken;

  @NotNull
  private final ServerLogger myLogger;

  protected AbstractServer(@NotNull String threadName, @NotNull ServerLogger logger) throws IOException {
    super(threadName);

    // Port 0 asks the system for a free port, and backlog 0 selects the default queue length.
    myServerSocket = new ServerSocket(0, 0, InetAddress.getByName(TransportConstants.HOST));
    myExecutor = Executors.newCachedThreadPool(new NamedDaemonThreadFactory("Socket Request Processor"));
    // The token is fixed for the server's lifetime, and each request must carry it.
    myAuthToken = new RandomStringGenerator().next(32);
    myLogger = logger;

    setDaemon(true);

    log("Server started on port " + getConnectionData().getPort());
  }

  public void addCriticalUrl(@NotNull String url) {
    myCriticalRequestsHolder.addCriticalUrl(url);
  }

  @NotNull
  public ConnectionData getConnectionData() {
    return new ConnectionData(myServerSocket.getLocalPort(), myAuthToken);
  }

  @Override
  public void run() {
    // Closing the server socket in shutdown makes accept fail and this loop exit. Other accept
    // failures return null, and the loop tries again.
    while (!myServerSocket.isClosed()) {
      final Socket socket = acceptConnection();
      if (socket == null) continue;

      try {
        // The matcher is created before submitting because the worker may read the request before
        // submit returns the future.
        final CriticalRequestsHolder.FutureRequestMatcher futureRequestMatcher =
          myCriticalRequestsHolder.createNewFutureRequestMatcher();

        futureRequestMatcher.setFuture(myExecutor.submit(new Runnable() {
          @Override
          public void run() {
            myConnectedSocket.set(socket);
            try {
              socket.setSoTimeout(SOCKET_READ_TIMEOUT);
              processConnection(socket, futureRequestMatcher);
            }
            catch (IOException e) {
              log("Failed to process connection: " + e, e);
            }
            finally {
              // Pool threads are reused, so the thread-local must be cleared or later log lines
              // would show a stale peer.
              myConnectedSocket.remove();
              try {
                socket.close();
              }
              catch (IOException ignored) {
              }
            }
          }
        }));
      }
      catch (Exception ignored) {
      }
    }
  }

  @Nullable
  private Socket acceptConnection() {
    try {
      return myServerSocket.accept();
    }
    catch (IOException ignored) {
      return null;
    }
  }

  private void processConnection(@NotNull Socket socket,
                                 @NotNull CriticalRequestsHolder.FutureRequestMatcher futureRequestMatcher) throws IOException {
    final Thread currentThread = Thread.currentThread();
    final String originalThreadName = currentThread.getName();
    try {
      final ObjectInputStream objectInputStream = new ObjectInputStream(socket.getInputStream());
      // A class outside the filter makes readObject throw InvalidClassException, which propagates
      // as an IOException and is logged by the worker.
      objectInputStream.setObjectInputFilter(REQUEST_FILTER);
      final Request request = readRequest(objectInputStream);
      if (request == null) return;

      String requestDescription = request.describe();
      // While the request runs, the name carries a timestamp and the request description. The
      // finally block restores the name because pool threads are reused.
      JLThread.setName(currentThread,
                       "[" + DateUtil.getPrettyDateTimeString() + "] " +
                       JLThread.getRawName(originalThreadName) +
                       " (Request: " + requestDescription + ")");

      // Reached only after a request is parsed, so a connection that fails before this never has
      // its future recorded as critical.
      futureRequestMatcher.setRequest(request);

      // Computed once and captured by the writer, so a request and its response are either both
      // logged or neither.
      final boolean mustLogRequest = mustLogRequest(request);
      if (mustLogRequest) {
        log("Processing request: " + requestDescription);
      }

      final ResponseWriter responseWriter = new ResponseWriterImpl(socket) {
        @Override
        protected void logResponse(@NotNull Response response) {
          if (mustLogRequest) {
            log("Sending response: " + response.getCode() + " " + response.getText());
          }
        }
      };

      // A request carrying no token fails equals as well and gets the unauthorized response.
      if (!myAuthToken.equals(request.getAuthToken())) {
        log("Request was not authenticated: " + requestDescription);
        responseWriter.write(new Response(TransportConstants.RESPONSE_CODE_UNAUTHORIZED, "Invalid auth token"));
        return;
      }

      processRequest(request, responseWriter);
    }
    finally {
      currentThread.setName(originalThreadName);
    }
  }

  protected abstract boolean mustLogRequest(@NotNull Request request);

  @Nullable
  private Request readRequest(@NotNull ObjectInputStream objectInputStream) throws IOException {
    try {
      final Object object = objectInputStream.readObject();
      if (object instanceof Request) {
        return (Request)object;
      }
      log("Request object has wrong type: " + object.getClass().getName());
    }
    catch (ClassNotFoundException e) {
      log("Failed to read request object", e);
    }
    return null;
  }

  /**
   * Called only for authenticated requests, on a pool thread. An IOException it throws is logged
   * by the worker.
   */
  protected abstract void processRequest(@NotNull Request request, @NotNull ResponseWriter responseWriter) throws IOException;

  public void shutdown() {
    log("Shutting the server down...");

    // shutdown stops new tasks but lets queued and running ones finish.
    myExecutor.shutdown();
    // Critical requests are awaited with no time limit. The rest then get one second before
    // shutdownNow interrupts them.
    myCriticalRequestsHolder.waitForCriticalRequests();
    if (!waitForExecutor()) {
      myExecutor.shutdownNow();
    }

    try {
      // Closed only after the pool has been stopped. This makes the pending accept fail and run
      // return.
      myServerSocket.close();
    }
    catch (IOException ignored) {
    }

    log("Server has shut down");
  }

  private boolean waitForExecutor() {
    try {
      return myExecutor.awaitTermination(1, TimeUnit.SECONDS);
    }
    catch (InterruptedException e) {
      return false;
    }
  }

  protected void log(@NotNull String message) {
    myLogger.debug(getLogMessage(message));
  }

  protected void log(@NotNull String message, @NotNull Throwable e) {
    myLogger.debug(getLogMessage(message), e);
  }

  @NotNull
  private String getLogMessage(@NotNull String message) {
    // Example: for a connection from address A on port 5000 the line reads "[Server] [A:5000]
    // message". Other threads get only the "[Server] " prefix.
    final StringBuilder sb = new StringBuilder();
    sb.append("[Server] ");

    final Socket socket = myConnectedSocket.get();
    if (socket != null) {
      sb.append("[");
      final InetAddress inetAddress = socket.getInetAddress();
      // getInetAddress is null for an unconnected socket, in which case only the port is written.
      if (inetAddress != null) {
        sb.append(inetAddress.getHostAddress()).append(":");
      }
      sb.append(socket.getPort()).append("] ");
    }

    sb.append(message);
    return sb.toString();
  }
}
