/*
 * Polls a condition until it holds, a deadline passes or a Destroyer step flags interruption, all
 * inside the constructor. A subclass supplies condition(), and constructing it blocks the calling
 * thread. The constructor returns normally only when the condition is true; otherwise it throws
 * TimeoutException, InterruptedException or the condition's own E.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.DestroyerStep;

import org.jetbrains.annotations.Nullable;

public abstract class WaitFor<E extends Throwable> {
    /**
     * Set by the Destroyer step, possibly from another thread; volatile so the polling loop sees
     * the change.
     */
    private volatile boolean myInterrupted = false;

    public WaitFor(@Nullable Long timeoutMillis) throws TimeoutException, InterruptedException, E {
        this(timeoutMillis, 100);
    }

    /**
     * condition() runs inside the superclass constructor, before any subclass fields are
     * initialized, so it should rely only on captured values. A null timeout waits with no limit.
     */
    public WaitFor(@Nullable Long timeoutMillis, long delayMillis) throws TimeoutException, InterruptedException, E {
        DestroyerStep destroyerStep = Destroyer.get().addStep(new Runnable() {
            @Override
            public void run() {
                myInterrupted = true;
            }
        });
        try {
            Long deadline = timeoutMillis == null ? null : System.currentTimeMillis() + timeoutMillis;
            // With a 250 ms timeout and 100 ms delay, checks run near 0, 100 and 200 ms; after the
            // sleep ending near 300 ms the loop stops and one last check follows.
            do {
                checkNotInterrupted();

                if (condition()) {
                    return;
                }

                ThreadUtil.sleep(delayMillis);
            } while (deadline == null || System.currentTimeMillis() < deadline);

            // Interruption is checked again so that it wins over a timeout, and one final
            // condition test avoids a timeout when the condition became true during the last
            // sleep.
            checkNotInterrupted();
            if (!condition()) {
                throw new TimeoutException();
            }
        } finally {
            destroyerStep.remove();
        }
    }

    private void checkNotInterrupted() throws InterruptedException {
        if (myInterrupted) {
            throw new InterruptedException("Interrupted");
        }
    }

    /**
     * Called once per poll; an exception of type E stops the wait and propagates out of the
     * constructor after the Destroyer step is removed.
     */
    protected abstract boolean condition() throws E;
}
