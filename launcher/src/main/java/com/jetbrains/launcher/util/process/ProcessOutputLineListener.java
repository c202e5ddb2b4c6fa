package com.jetbrains.launcher.util.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A process output listener that accumulates output parts into lines.
 * The listener accumulates process output parts hoping to receive EOL parts.
 * However some processes might produce lots of output, potentially
 * as a single line. The similar case is that none of output parts is EOL, so that all raised lines are partial.
 * By default this listener does not limit size of produced lines.
 * It can be told the maximum expected length of one line, so when the builder exceeds that length, it fires the line built so far
 * and marks it as non-EOL.
 */
public abstract class ProcessOutputLineListener implements ProcessOutputListener {
  @NotNull
  private final LineBuilder myOutputLine;
  @NotNull
  private final LineBuilder myErrorLine;

  /**
   * No threshold: lines grow until an EOL part arrives.
   */
  public ProcessOutputLineListener() {
    this(null);
  }

  public ProcessOutputLineListener(@Nullable final Integer thresholdLineLength) {
    myOutputLine = new LineBuilder(thresholdLineLength);
    myErrorLine = new LineBuilder(thresholdLineLength);
  }

  @Override
  public final void output(@NotNull final ProcessOutputPart outputPart) {
    // Returns null while the line is still incomplete, so outputLine only sees finished or
    // threshold-split lines.
    final ProcessOutputPart line = myOutputLine.append(outputPart);
    if (line != null) {
      outputLine(line);
    }
  }

  protected abstract void outputLine(@NotNull final ProcessOutputPart line);

  @Override
  public final void error(@NotNull final ProcessOutputPart outputPart) {
    final ProcessOutputPart line = myErrorLine.append(outputPart);
    if (line != null) {
      errorLine(line);
    }
  }

  protected abstract void errorLine(@NotNull final ProcessOutputPart line);

  /**
   * Per-stream accumulator; stdout and stderr each get their own so partial lines of one stream
   * never mix with the other.
   */
  private static class LineBuilder {
    private static final int DEFAULT_CAPACITY = 80; 
    @Nullable
    private final Integer myThresholdLineLength;
    @NotNull
    private final StringBuilder myTextBuilder = new StringBuilder(DEFAULT_CAPACITY);
    private boolean myLineStart = true;

    private LineBuilder(@Nullable final Integer thresholdLineLength) {
      myThresholdLineLength = thresholdLineLength;
    }

    @Nullable
    private ProcessOutputPart append(@NotNull final ProcessOutputPart outputPart) {
      ProcessOutputPart line = null;

      myTextBuilder.append(outputPart.getText());
      final boolean lineEnd = outputPart.isLineEnd();
      // A part is emitted either on EOL or once accumulated text exceeds the threshold; with
      // threshold 10, parts "abcdef" and "ghijk" fire one 11-char non-EOL line.
      if (lineEnd || (myThresholdLineLength != null && myTextBuilder.length() > myThresholdLineLength)) {
        line = new ProcessOutputPart(myTextBuilder.toString(), myLineStart, lineEnd);
        resetTextBuilder();
        // After a forced split the next emitted line is a continuation, so its line-start flag is
        // false until an EOL is seen.
        myLineStart = lineEnd;
      }
      return line;
    }

    /**
     * Shrinks the buffer back to 80 chars after an oversized line, so one huge line does not pin a
     * large backing array for the listener's lifetime.
     */
    private void resetTextBuilder() {
      if (myTextBuilder.length() > DEFAULT_CAPACITY) {
        myTextBuilder.setLength(DEFAULT_CAPACITY);
        myTextBuilder.trimToSize();
      }
      myTextBuilder.setLength(0);
    }
  }
}
