/*
 * Checks command-line splitting and the round trip of system properties through a built command
 * string and back.
 */
package com.jetbrains.launcher.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CmdUtilTest {
  @Test
  public void parseCommandLineKeepsQuotedParts() {
    // Double quotes group words and are removed, single quotes inside them are kept, and the
    // double space and the trailing space yield no empty tokens.
    assertEquals(Arrays.asList("a", "b b", "c 'd e'", "f"), CmdUtil.parseCommandLine("a \"b b\"  \"c 'd e'\" f "));
    // With false, only the first word is split off, and the rest keeps its double space as it is.
    assertEquals(Arrays.asList("cmd", "rest of  line"), CmdUtil.parseCommandLine("cmd rest of  line", false));
  }

  @Test
  public void systemPropertiesSurviveTheTripToTheChildProcess() {
    // The values hold a space and double quotes, so the built string must quote and escape them to
    // come back equal.
    Map<String, String> properties = new LinkedHashMap<String, String>();
    properties.put("launcher.app.home", "/opt/my app");
    properties.put("quoted", "say \"hi\"");
    properties.put("launcher.start.kind", "2");

    Map<String, String> parsed = new LinkedHashMap<String, String>();
    List<String> params = CmdUtil.parseCommandLine(CmdUtil.buildSystemPropertiesString(properties));
    for (String param : params) {
      CmdUtil.SystemProperty property = CmdUtil.parseSystemProperty(param);
      parsed.put(property.getName(), property.getValue());
    }
    assertEquals(properties, parsed);
    // An argument that is not a system property parses to null.
    assertNull(CmdUtil.parseSystemProperty("-Xmx1g"));
  }
}
