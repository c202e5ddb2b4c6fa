/*
 * Splits characters from a reader into output parts, each ending at a line break or where the
 * buffered data runs out. readNextPart refills the 8192-char buffer only when it is empty, and
 * readLineFromBuffer then consumes chars up to a CR, an LF or the buffer's end. A CR sets a flag
 * so that an LF arriving next, even after a refill, is dropped, which makes CRLF count as one
 * break. The line-start flag records whether the previous part ended a line.
 */
package com.jetbrains.launcher.util.process;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessOutputReader implements Closeable {
  public static final int AVERAGE_LINE_SIZE = 80;
  private static final int BUFFER_SIZE = 8192;
  @NotNull
  private final Reader myReader;
  @NotNull
  private final CharBuffer myBuffer;
  private boolean mySkipLF;
  private boolean myLineStart;

  public ProcessOutputReader(@NotNull final Reader reader) {
    mySkipLF = false;
    myLineStart = true;
    myReader = reader;
    myBuffer = CharBuffer.allocate(BUFFER_SIZE);
    // A limit of 0 makes the buffer look empty, so the first readNextPart call fills it.
    myBuffer.limit(0);
  }

  @Nullable
  public ProcessOutputPart readNextPart() throws IOException {
    if (!myBuffer.hasRemaining()) {
      if (!fillBuffer()) {
        return null;
      }
    }

    final StringBuilder text = new StringBuilder(AVERAGE_LINE_SIZE);
    final boolean lineEnd = readLineFromBuffer(text);
    try {
      return new ProcessOutputPart(text.toString(), myLineStart, lineEnd);
    } finally {
      // Runs after the part is built, so this part uses the old flag and the next part counts as a
      // line start only if this one ended with EOL.
      myLineStart = lineEnd;
    }
  }

  /**
   * 
   * @return whether currently read part of output ends with EOL
   */
  private boolean readLineFromBuffer(@NotNull final StringBuilder text) {
    while (myBuffer.hasRemaining()) {
      char symbol = myBuffer.get();
      if (mySkipLF) {
        mySkipLF = false;
        // If a refill brings only the LF that follows a CR, this yields a part with empty text and
        // no line end.
        if (symbol == '\n') {
          // continue reading the line
          continue;
        }
      }
      if (symbol == '\r') {
        mySkipLF = true;
        return true; // skip a following LF, possibly in the next buffer
      } else if (symbol == '\n') {
        return true;
      }
      text.append(symbol);
    }
    // EOB
    return false;
  }

  /**
   * Fills buffer with next chunk of data. 
   * @return whether new data was found.
   */
  private boolean fillBuffer() throws IOException {
    myBuffer.clear();
    if (myReader.read(myBuffer) == -1) {
      return false;
    }
    myBuffer.flip();
    return true;
  }

  @Override
  public void close() throws IOException {
    myBuffer.clear();
    myReader.close();
  }
}
