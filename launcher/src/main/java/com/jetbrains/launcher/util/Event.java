/*
 * A one-shot completion signal built on a two-permit semaphore. Starting takes both permits,
 * finishing releases one, and waitFor blocks until a permit is free and then hands it back.
 */
package com.jetbrains.launcher.util;

import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;

public abstract class Event {
  @NotNull
  private final Semaphore mySemaphore = new Semaphore(2);
  private volatile boolean myFinished = false;

  protected boolean doStart() {
    // A start needs both permits, so only one start can succeed; if finish has set its flag while
    // no permit is free yet, one permit is returned and the start is reported as failed.
    boolean started = !this.myFinished && this.mySemaphore.tryAcquire(2);
    if(started && this.myFinished && this.mySemaphore.availablePermits() == 0) {
      this.mySemaphore.release();
      return false;
    } else {
      return started;
    }
  }

  protected void doFinish() {
    this.myFinished = true;
    this.mySemaphore.release();
  }

  protected boolean isFinished() {
    return this.myFinished;
  }

  public void waitFor() {
    // Before any start there are two permits, so the call returns at once; after a start it blocks
    // until finish releases a permit.
    this.mySemaphore.acquireUninterruptibly();
    this.mySemaphore.release();
  }

  public static class SimpleEvent extends Event {
    public SimpleEvent() {
      // The event starts in its constructor, so waitFor blocks until fire is called.
      this.doStart();
    }

    public void fire() {
      this.doFinish();
    }
  }

  public static class LastingEvent extends Event {
    public LastingEvent() {
    }

    public boolean start() {
      return this.doStart();
    }

    public void finish() {
      this.doFinish();
    }

    public boolean isFinished() {
      return super.isFinished();
    }
  }
}
