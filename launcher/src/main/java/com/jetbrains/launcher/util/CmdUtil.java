package com.jetbrains.launcher.util;

import com.jetbrains.launcher.ProcessEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CmdUtil {
  @NotNull
  public static final String JAVA_PROPERTIES_ENV = "JL_JAVA_PROPERTIES";

  @NotNull
  private static final String WRAPPING_SYMBOL = "\"";

  /**
   * Applies the properties passed in JL_JAVA_PROPERTIES; a later entry with the same name
   * overwrites an earlier one.
   */
  public static void setSystemProperties() {
    final Map<String, String> specifiedEnvSystemProperties = getSpecifiedEnvSystemProperties();
    for (Map.Entry<String, String> property : specifiedEnvSystemProperties.entrySet()) {
      System.setProperty(property.getKey(), property.getValue());
    }
  }

  @NotNull
  public static Process executeJava(@NotNull File workDir,
                                    @NotNull List<String> cmdLine,
                                    @NotNull Map<String, String> envSystemProperties) throws IOException {
    ProcessBuilder processBuilder = new ProcessBuilder(cmdLine).directory(workDir);
    // Copies the launcher's own environment before the properties variable is set, so that value
    // takes precedence over any inherited one.
    processBuilder.environment().putAll(ProcessEnvironment.getOwn());
    // The child receives its properties through this variable and not as -D arguments;
    // setSystemProperties applies them on its side.
    processBuilder.environment().put(JAVA_PROPERTIES_ENV, buildSystemPropertiesString(envSystemProperties));
    return processBuilder.start();
  }

  @NotNull
  public static String buildSystemPropertiesString(@NotNull Map<String, String> systemProperties) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> property : systemProperties.entrySet()) {
      String param = createSystemPropertyJvmOption(property);
      if (hasWhitespace(param)) {
        // A parameter that already contains a double quote is wrapped in single quotes instead,
        // since parseCommandLine keeps the other quote kind inside a quoted parameter; for example
        // -Da=x "y" becomes '-Da=x "y"'.
        char wrappingSymbol = param.contains(WRAPPING_SYMBOL) ? '\'' : '"';
        param = wrappingSymbol + param + wrappingSymbol;
      }
      // Joins the options with single spaces so parseCommandLine in the child can split them back
      // into entries.
      StringUtil.append(sb, " ", param);
    }
    return sb.toString();
  }

  @NotNull
  public static String createSystemPropertyJvmOption(@NotNull Map.Entry<String, String> property) {
    return "-D" + property.getKey() + "=" + property.getValue();
  }

  private static boolean hasWhitespace(@NotNull String param) {
    final int length = param.length();
    final int nextWhiteSpacePos = findNext(param, 0, length, isWhitespace());
    return nextWhiteSpacePos < length;
  }

  @NotNull
  public static String wrap(@NotNull String line) {
    if (hasWhitespace(line)) {
      return WRAPPING_SYMBOL + line + WRAPPING_SYMBOL;
    }
    return line;
  }

  @NotNull
  public static String unwrap(@NotNull String line) {
    // The length check keeps a lone quote from being treated as both the opening and the closing
    // quote.
    if (line.startsWith(WRAPPING_SYMBOL) && line.endsWith(WRAPPING_SYMBOL) && line.length() > 1) {
      return line.substring(1, line.length() - 1);
    }
    return line;
  }

  @NotNull
  public static Map<String, String> getSpecifiedEnvSystemProperties() {
    return getSystemProperties(JAVA_PROPERTIES_ENV);
  }

  @NotNull
  private static Map<String, String> getSystemProperties(@NotNull String propertiesEnvVariable) {
    final String propertiesString = ProcessEnvironment.get(propertiesEnvVariable);
    // An unset variable gives an empty map, not an error.
    if (propertiesString == null) return Collections.emptyMap();
    return parseSystemProperties(parseCommandLine(propertiesString));
  }

  @NotNull
  private static Map<String, String> parseSystemProperties(@NotNull List<String> params) {
    final Map<String, String> result = new HashMap<String, String>();
    for (String param : params) {
      final SystemProperty systemProperty = parseSystemProperty(param);
      if (systemProperty != null) {
        // A property with no value is stored as an empty string; duplicate names keep the last
        // value.
        result.put(systemProperty.getName(), systemProperty.getNotNullValue());
      }
    }
    return result;
  }

  @Nullable
  public static SystemProperty parseSystemProperty(@NotNull String jvmOption) {
    // only parse -D parameters, leave others intact
    if (jvmOption.startsWith("-D") || jvmOption.startsWith("*D") || jvmOption.startsWith("+D")) {
      // ideally, it is "-DpropertyName=value", possible without value (that is ok too)
      final int eqPos = jvmOption.indexOf('=');
      if (eqPos == -1) {
        // Every accepted prefix is two characters long, so the "-D" length also strips "*D" and
        // "+D". For example "-Dfoo" gives name "foo" with a null value.
        return new SystemProperty(jvmOption.substring("-D".length()), null);
      }
      return new SystemProperty(jvmOption.substring("-D".length(), eqPos), jvmOption.substring(eqPos + 1));
    }
    return null;
  }

  /**
   * Parses command line into parameters.
   * <p>
   * <ul>
   * <li>Preserves quoted substrings, as well as double-quotes in substrings wrapped with single-quote and vice versa.</li>
   * <li>Does not unescape escaped characters.</li>
   * <li>Supports lines not ending with closing quote.</li>
   * </ul>
   * <p>
   * <table border=1>
   * <caption>Examples:</caption>
   * <tr><th>Input                  </th><th>Parsed parameters</th></tr>
   * <tr><td>a b c                   </td><td>[a, b, c]</td></tr>
   * <tr><td>a "b b" c               </td><td>[a, b b, c]</td></tr>
   * <tr><td>a "b 'c d'" e           </td><td>[a, b 'c d', e]</td></tr>
   * <tr><td>a "b 'c d" e            </td><td>[a, b 'c d, e]</td></tr>
   * <tr><td>a "b \" \" c" d"        </td><td>[a, b \" \" c, d"]</td></tr>
   * <tr><td>a "b \\" c              </td><td>[a, b \\, c]</td></tr>
   * </table>
   *
   * @see #parseCommandLine(String, boolean)
   */
  @NotNull
  public static List<String> parseCommandLine(@NotNull String cmdLine) {
    return parseCommandLine(cmdLine, true);
  }

  /**
   * Parses command line into parameters.
   * <p>
   * If {@code parseArguments} is {@code false}, only the first parameter is parsed and
   * the trimmed rest of the line, if not empty, is added as a single element.
   */
  @NotNull
  public static List<String> parseCommandLine(@NotNull String cmdLine, boolean parseArguments) {
    List<String> result = new ArrayList<String>();
    final int length = cmdLine.length();
    int index = 0;
    while (index < length) {
      // skip whitespace
      while (index < length && Character.isWhitespace(cmdLine.charAt(index))) {
        index++;
      }

      if (index == length) {
        // line trailing whitespace
        break;
      }

      int nextPos;
      final char c = cmdLine.charAt(index);
      if (c == '\"' || c == '\'') {
        // An unclosed quote makes findNext return length, so the parameter runs to the end of the
        // line.
        nextPos = findNext(cmdLine, index + 1, length, equals(c));
        result.add(cmdLine.substring(index + 1, nextPos));
        // Steps past the closing quote; for an unclosed quote this gives length + 1, which still
        // ends the outer loop.
        nextPos++;
      }
      else {
        nextPos = findNext(cmdLine, index, length, isWhitespace());
        result.add(cmdLine.substring(index, nextPos));
      }
      index = nextPos;

      if (!parseArguments) {
        if (index < length) {
          // if there is something left on the line
          String remainder = cmdLine.substring(index).trim();
          if (!StringUtil.isEmpty(remainder)) {
            result.add(remainder);
          }
        }
        break;
      }
    }
    return result;
  }

  private static int findNext(@NotNull String str, int index, int length, @NotNull SymbolPredicate predicate) {
    // An empty range returns index unchanged, which callers treat as "not found" (index ==
    // length).
    if (index >= length) return index;
    char c = str.charAt(index);
    // a backslash skips the following symbol
    while (index < length && !predicate.value(c) && (c != '\\' || ++index != length) && ++index != length) {
      c = str.charAt(index);
    }
    return index;
  }

  @NotNull
  private static SymbolPredicate equals(final char symbol) {
    return new SymbolPredicate() {
      @Override
      public boolean value(char c) {
        return c == symbol;
      }
    };
  }

  @NotNull
  private static SymbolPredicate isWhitespace() {
    return new SymbolPredicate() {
      @Override
      public boolean value(char symbol) {
        return Character.isWhitespace(symbol);
      }
    };
  }

  private interface SymbolPredicate {
    boolean value(char symbol);
  }

  public static class SystemProperty {
    @NotNull
    private final String myName;
    @Nullable
    private final String myValue;

    public SystemProperty(@NotNull String name, @Nullable String value) {
      myName = name;
      myValue = value;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    @Nullable
    public String getValue() {
      return myValue;
    }

    @NotNull
    public String getNotNullValue() {
      return myValue == null ? "" : myValue;
    }
  }
}
