/*
 * Checks how ConfiguringArgumentsParser merges properties from arguments and property files in
 * order, collects -J options, and rejects bad input.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.AppFixedFilesImpl;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ConfiguringArgumentsParserTest {
  @Rule public TemporaryFolder myTemp = new TemporaryFolder();

  @Test
  public void propertiesComeFromArgumentsAndFilesInOrder() throws Exception {
    // Written under the home root, since the -f name below is relative and the test expects it to
    // resolve there.
    FileUtil.saveText(new File(myTemp.getRoot(), "more.properties"), "b=from file\nc=3\n");
    // Traced: "--a=x=y" splits at the first '=' and gives a="x=y"; "--b 2" takes the next
    // argument; -f then sets b to "from file" and c to "3"; "--c=last" later overrides c;
    // "-J-Xmx1g" loses its -J and becomes a JVM option.
    List<String> args = Arrays.asList("--a=x=y", "--b", "2", "-f", "more.properties", "--c=last", "-J-Xmx1g");
    ConfiguringArgumentsParser parser = new ConfiguringArgumentsParser(args, new AppFixedFilesImpl(myTemp.getRoot()));

    Map<String, String> expected = new HashMap<String, String>();
    expected.put("a", "x=y");
    expected.put("b", "from file");
    expected.put("c", "last");
    assertEquals(expected, parser.getProperties());
    assertEquals(Arrays.asList("-Xmx1g"), parser.getJvmOptions());
  }

  @Test
  public void wrongArgumentsAreRefused() {
    AppFixedFilesImpl home = new AppFixedFilesImpl(myTemp.getRoot());
    // A bare word, a key with no value, and -f with no file name must each throw
    // IllegalArgumentException.
    for (List<String> args : Arrays.asList(Arrays.asList("stray"), Arrays.asList("--key"), Arrays.asList("-f"))) {
      try {
        new ConfiguringArgumentsParser(args, home);
        fail("accepted " + args);
      }
      catch (IllegalArgumentException expected) {
      }
    }
    try {
      // With both extra flags false, the -J option that the two-argument constructor accepts is
      // refused.
      new ConfiguringArgumentsParser(Arrays.asList("-J-Xmx1g"), home, false, false);
      fail("accepted a JVM option");
    }
    catch (IllegalArgumentException expected) {
    }
  }
}
