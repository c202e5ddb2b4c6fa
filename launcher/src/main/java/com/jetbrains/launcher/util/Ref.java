package com.jetbrains.launcher.util;

import org.jetbrains.annotations.Nullable;

/** A value holder that an anonymous class can write to. */
public class Ref<T> {
  /**
   * Starts as null. getValue cannot tell "never set" apart from setValue(null).
   */
  @Nullable private T myValue;

  @Nullable
  public T getValue() {
    return myValue;
  }

  public void setValue(@Nullable T value) {
    myValue = value;
  }
}
