/*
 * Checks the string round trip of StatusDescriptor and how it handles text that names no status.
 * The first test writes a RUNNING descriptor with a detail and a STARTING one without, parses them
 * back, and checks status, liveness and output. The second feeds in arbitrary text and null; both
 * parse as not alive, and the text as ERROR.
 */
package com.jetbrains.launcher;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StatusDescriptorTest {
  @Test
  public void parseReadsBackWhatAsStringWrites() {
    StatusDescriptor running = StatusDescriptor.parse(new StatusDescriptor(Status.RUNNING, "port: 8111").asString());
    assertTrue(running.is(Status.RUNNING));
    assertTrue(running.isAlive());
    // The readable form is the given name, the state, a colon and the detail.
    assertEquals("App is running: port: 8111", running.asHumanReadableString("App"));

    StatusDescriptor starting = StatusDescriptor.parse(new StatusDescriptor(Status.STARTING, null).asString());
    // With a null detail, asString gives the bare status name and parsing keeps it so.
    assertEquals("STARTING", starting.asString());
  }

  @Test
  public void textThatIsNoStatusIsAnError() {
    StatusDescriptor garbage = StatusDescriptor.parse("Connection refused");
    assertTrue(garbage.is(Status.ERROR));
    assertFalse(garbage.isAlive());
    // Unparsable text is kept as the error detail, so the readable form shows what was read.
    assertEquals("App is not running: Connection refused", garbage.asHumanReadableString("App"));
    assertFalse(StatusDescriptor.parse(null).isAlive());
  }
}
