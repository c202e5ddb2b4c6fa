/*
 * Tracks the tasks of requests whose URL was registered as critical, so shutdown can wait for
 * them. The accept loop hands each connection's matcher its future, and the worker hands it the
 * parsed request, in either order. Once both are known, a critical request's future is recorded.
 * waitForCriticalRequests takes and clears that list, then blocks on each future.
 */
package com.jetbrains.launcher.transport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CriticalRequestsHolder {
  public interface FutureRequestMatcher {
    void setFuture(@NotNull Future<?> future);

    void setRequest(@NotNull Request request);
  }

  @NotNull
  private final List<Future<?>> myCriticalRequestFutures = new ArrayList<Future<?>>();

  @NotNull
  private final Set<String> myCriticalUrls = new HashSet<String>();

  public void addCriticalUrl(@NotNull String url) {
    synchronized (myCriticalUrls) {
      myCriticalUrls.add(url);
    }
  }

  @NotNull
  public FutureRequestMatcher createNewFutureRequestMatcher() {
    return new FutureRequestMatcherImpl();
  }

  public void waitForCriticalRequests() {
    final List<Future<?>> futures;
    // Copying under the lock and waiting outside it lets matchers keep adding futures meanwhile.
    // Futures added after the copy are not awaited by this call.
    synchronized (myCriticalRequestFutures) {
      futures = new ArrayList<Future<?>>(myCriticalRequestFutures);
      myCriticalRequestFutures.clear();
    }

    for (Future<?> future : futures) {
      try {
        // Failure, cancellation or interruption of a task is ignored, and the loop moves on.
        future.get();
      }
      catch (Exception ignored) {
      }
    }
  }

  private boolean isCritical(@NotNull Request request) {
    synchronized (myCriticalUrls) {
      return myCriticalUrls.contains(request.getURL());
    }
  }

  private void addCriticalRequestFuture(@NotNull Future<?> criticalRequestFuture) {
    synchronized (myCriticalRequestFutures) {
      myCriticalRequestFutures.add(criticalRequestFuture);
    }
  }

  private class FutureRequestMatcherImpl implements FutureRequestMatcher {
    @NotNull
    private final Semaphore myCheckSemaphore = new Semaphore(1); // we need this to ensure that we will add future only once
    @Nullable
    private volatile Future<?> myFuture;
    @Nullable
    private volatile Request myRequest;

    @Override
    public void setFuture(@NotNull Future<?> future) {
      myFuture = future;
      checkData();
    }

    @Override
    public void setRequest(@NotNull Request request) {
      myRequest = request;
      checkData();
    }

    private void checkData() {
      final Future<?> future = myFuture;
      final Request request = myRequest;
      // The setters run on different threads, and both may see the pair complete. tryAcquire lets
      // only the first through. It is taken before isCritical, so a non-critical request also uses
      // up the permit.
      if (future != null && request != null && myCheckSemaphore.tryAcquire() && isCritical(request)) {
        addCriticalRequestFuture(future);
      }
    }
  }
}
