/*
 * Immutable holder of two values of possibly different types; create infers the type arguments.
 * Either value may be null, and because no equals or hashCode is defined, pairs compare by
 * identity.
 */
package com.jetbrains.launcher.util;

import org.jetbrains.annotations.NotNull;

/** Two values kept together. */
public class Pair<A, B> {
  private final A myFirst;
  private final B mySecond;

  public Pair(A first, B second) {
    myFirst = first;
    mySecond = second;
  }

  @NotNull
  public static <A, B> Pair<A, B> create(A first, B second) {
    return new Pair<A, B>(first, second);
  }

  public A getFirst() {
    return myFirst;
  }

  public B getSecond() {
    return mySecond;
  }
}
