/*
 * Holds one immutable chunk of process output, with flags telling whether it begins and whether it
 * ends a line. withText copies both flags onto new text, which is how a prefix is added without
 * losing line boundaries.
 */
package com.jetbrains.launcher.util.process;

import org.jetbrains.annotations.NotNull;

public class ProcessOutputPart {
  @NotNull
  private final String myText;
  private final boolean myLineStart;
  private final boolean myLineEnd;

  public ProcessOutputPart(@NotNull String text, boolean lineStart, boolean lineEnd) {
    this.myText = text;
    this.myLineStart = lineStart;
    this.myLineEnd = lineEnd;
  }

  @NotNull
  public String getText() {
    return this.myText;
  }

  public boolean isLineStart() {
    return this.myLineStart;
  }

  public boolean isLineEnd() {
    return this.myLineEnd;
  }

  @NotNull
  public ProcessOutputPart withText(@NotNull String newText) {
    return new ProcessOutputPart(newText, this.myLineStart, this.myLineEnd);
  }
}
