/*
 * Checks that listeners added after ConsoleProxy.init receive System.out or System.err output only
 * between addListener and removeListener; true selects err and false selects out.
 */
package com.jetbrains.launcher.util;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConsoleProxyTest {
  @Test
  public void listenerGetsOutputOnlyWhileAttached() {
    ConsoleProxy.init();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    ConsoleProxy.addListener(false, out);
    ConsoleProxy.addListener(true, err);
    System.out.print("to out");
    System.err.print("to err");
    ConsoleProxy.removeListener(false, out);
    ConsoleProxy.removeListener(true, err);
    // Printed after removal, so it must not reach either buffer.
    System.out.print(" after");
    System.err.print(" after");
    assertEquals("to out", out.toString());
    assertEquals("to err", err.toString());
  }
}
