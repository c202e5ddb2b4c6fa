/*
 * Every write, flush and close becomes one Action that is applied first to the main stream and
 * then to each repeating stream in registration order. The repeating list is copy-on-write: add
 * and remove build a new list under the lock and publish it through a volatile field. Writers can
 * therefore iterate a stable snapshot without locking.
 */
package com.jetbrains.launcher.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Writes everything to the main stream and repeats it to the registered streams;
 * failures of the repeating streams are ignored.
 */
class StreamRepeater extends OutputStream {
  @NotNull private final OutputStream myMainStream;
  /**
   * This list is never changed after it is published, only replaced whole, so iterating it cannot
   * throw ConcurrentModificationException.
   */
  @NotNull private volatile List<OutputStream> myRepeatingStreams;

  StreamRepeater(@NotNull OutputStream mainStream) {
    myMainStream = mainStream;
    myRepeatingStreams = new ArrayList<OutputStream>();
  }

  public synchronized void addRepeatingStream(@NotNull OutputStream stream) {
    List<OutputStream> repeatingStreams = new ArrayList<OutputStream>(myRepeatingStreams);
    repeatingStreams.add(stream);

    myRepeatingStreams = repeatingStreams;
  }

  public synchronized void removeRepeatingStream(@NotNull OutputStream stream) {
    List<OutputStream> repeatingStreams = new ArrayList<OutputStream>(myRepeatingStreams);
    // Only the first equal entry is removed, so a stream added twice stays registered once after
    // one removal.
    repeatingStreams.remove(stream);

    myRepeatingStreams = repeatingStreams;
  }

  @Override
  public void write(final int b) throws IOException {
    performAction(new Action() {
      @Override
      public void perform(@NotNull OutputStream stream) throws IOException {
        stream.write(b);
      }
    });
  }

  @Override
  public void write(@NotNull final byte[] b) throws IOException {
    performAction(new Action() {
      @Override
      public void perform(@NotNull OutputStream stream) throws IOException {
        stream.write(b);
      }
    });
  }

  @Override
  public void write(@NotNull final byte[] b, final int off, final int len) throws IOException {
    performAction(new Action() {
      @Override
      public void perform(@NotNull OutputStream stream) throws IOException {
        stream.write(b, off, len);
      }
    });
  }

  @Override
  public void flush() throws IOException {
    performAction(new Action() {
      @Override
      public void perform(@NotNull OutputStream stream) throws IOException {
        stream.flush();
      }
    });
  }

  @Override
  public void close() throws IOException {
    performAction(new Action() {
      @Override
      public void perform(@NotNull OutputStream stream) throws IOException {
        // Closing also closes every repeating stream, not only the main one.
        stream.close();
      }
    });
  }

  private void performAction(@NotNull Action action) throws IOException {
    // An IOException from the main stream propagates and skips all repeating streams, while
    // failures of the repeating streams are swallowed.
    action.perform(myMainStream);

    // The field is read once here, so streams added or removed during the loop take effect only on
    // the next call.
    for (OutputStream repeatingStream : myRepeatingStreams) {
      try {
        action.perform(repeatingStream);
      } catch (IOException ignored) {
        // No op
      }
    }
  }

  private interface Action {
    void perform(@NotNull OutputStream stream) throws IOException;
  }
}
