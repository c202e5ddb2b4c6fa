/*
 * Serializable result holding a numeric code and optional text; the no-argument constructor leaves
 * code 0 and text null.
 */
package com.jetbrains.launcher.transport;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Response implements Serializable {
  private static final long serialVersionUID = 5334513671993629673L;
  private int myCode;
  private String myText;

  public Response() {
  }

  public Response(int code, @Nullable String text) {
    myCode = code;
    myText = text;
  }

  public int getCode() {
    return myCode;
  }

  @Nullable
  public String getText() {
    return myText;
  }

  @NotNull
  public String describe() {
    // For example code 404 with text "missing" gives "404 missing", and null text gives just
    // "404".
    return myCode + (myText == null ? "" : " " + myText);
  }
}
