/*
 * Merges a sequence of JVM option strings into one ordered set in which later options override,
 * remove or combine with earlier ones that share a key. Each string is trimmed, unwrapped and
 * parsed into an Option, an XXOption or an Alias; '@' lines declare aliases that later '-' or '+'
 * options can invoke, and expansions are parsed again recursively with a cycle check. addJvmOption
 * applies each parsed option to the shared insertion-ordered map. Callers then read the result as
 * raw strings, as final options, or as env system properties. %name% variables are substituted at
 * parse time from providers copied in the constructor.
 */
package com.jetbrains.launcher.util.java;

import com.jetbrains.launcher.Static;
import com.jetbrains.launcher.util.CmdUtil;
import com.jetbrains.launcher.util.JavaUtil;
import com.jetbrains.launcher.util.Pair;
import com.jetbrains.launcher.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JvmOptionsMerger {
  /**
   * Options starting with these prefixes split key and value at '=' rather than ':', so
   * "-javaagent:a.jar=x" gets key "javaagent:a.jar" and value "x", and different agents or
   * packages stay separate entries.
   */
  @Static
  @NotNull
  private static final List<String> ourMultiValueOptionKeyPrefixes = Arrays.asList("ea:", "enableassertions:", "da:", "disableassertions:", "agentlib:", "agentpath:", "javaagent:");
  /**
   * Matched by prefix with no separator, so "-Xmx512m" gives key "Xmx" and value "512m"; when two
   * options share such a key, the larger one is kept.
   */
  @Static
  @NotNull
  private static final List<String> ourMemoryOptionKeys = Arrays.asList("Xms", "Xmx", "Xss");

  @NotNull
  private static final String EMPTY_SEPARATOR = "";
  @NotNull
  private static final String OPTION_SEPARATOR = ":";
  @NotNull
  private static final String MULTI_VALUE_OPTION_SEPARATOR = "=";
  @NotNull
  private static final String XX_OPTION_PREFIX = "XX:";
  @NotNull
  private static final String XX_OPTION_SEPARATOR = "=";
  @NotNull
  private static final String ALIAS_SEPARATOR = "=";
  @NotNull
  private static final String SYSTEM_PROPERTY_SEPARATOR = "=";

  /**
   * A '#' line is a comment and parses to null. '@' declares an alias, '+' marks a removal, and
   * '*' marks an env system property.
   */
  private static final char COMMENT_PREFIX = '#';

  private static final char ALIAS_PREFIX = '@';
  private static final char OPTION_PREFIX = '-';
  private static final char OPTION_TO_REMOVE_PREFIX = '+';
  private static final char ENV_SYSTEM_PROPERTY_PREFIX = '*';

  /**
   * Keyed by Option.getKey(), in insertion order; a remove followed by a put moves an entry to the
   * end.
   */
  @NotNull
  private final LinkedHashMap<String, Option> myOptions = new LinkedHashMap<String, Option>();
  @Nullable
  private final Map<String, JvmOptionVariableValueProvider> myVariables;

  /**
   * With a null map, replaceVariables returns text unchanged, so no %name% substitution happens.
   */
  public JvmOptionsMerger(@Nullable Map<String, JvmOptionVariableValueProvider> variables) {
    myVariables = variables == null ? null : new HashMap<String, JvmOptionVariableValueProvider>(variables);
  }

  /**
   * Returns JVM options collected from parsed JVM options
   * All options are returned in raw form
   */
  @NotNull
  public List<String> getRawJvmOptions() {
    // Includes alias declarations and removal markers; options that came from an alias expansion
    // print as the alias invocation, and values appear before variable substitution.
    return Collections.unmodifiableList(new ArrayList<String>() {{
      for (Map.Entry<String, Option> entry : myOptions.entrySet()) {
        add(entry.getValue().asRawString());
      }
    }});
  }

  /**
   * Returns JVM options collected from parsed JVM options
   * Aliases, options to remove and env system properties are skipped
   */
  @NotNull
  public List<String> getJvmOptions() {
    return Collections.unmodifiableList(new ArrayList<String>() {{
      for (Map.Entry<String, Option> entry : myOptions.entrySet()) {
        Option option = entry.getValue();
        // isRealOption drops alias declarations and '+' removal markers.
        if (option.isRealOption() && !option.isEnvSystemProperty()) {
          add(option.asString());
        }
      }
    }});
  }

  /**
   * Returns env system properties collected from parsed JVM options
   * All env system properties keep the order in which they were added
   */
  @NotNull
  public Map<String, String> getEnvSystemProperties() {
    return Collections.unmodifiableMap(new LinkedHashMap<String, String>() {{
      for (Map.Entry<String, Option> entry : myOptions.entrySet()) {
        Option option = entry.getValue();
        if (option.isRealOption() && option.isEnvSystemProperty()) {
          // Keys of system properties are "D" plus the property name, so substring(1) yields the
          // bare name.
          put(entry.getKey().substring(1), StringUtil.notNullize(option.getValue()));
        }
      }
    }});
  }

  /**
   * Stops at the first invalid option; options added before it stay in the map.
   */
  public void addJvmOptions(@NotNull List<String> jvmOptions) throws InvalidJvmOptionException {
    for (String jvmOption : jvmOptions) {
      addJvmOption(jvmOption);
    }
  }

  public void addJvmOption(@NotNull String jvmOption) throws InvalidJvmOptionException {
    Option newOption = parseOption(jvmOption);
    if (newOption == null) return;

    // PermSize options are dropped on Java 8 or later, and Metaspace options on older versions, so
    // only the kind the running JVM knows is kept.
    if (newOption.isPermSizeOption() && JavaUtil.isCurrentJavaAtLeast18()) return;
    if (newOption.isMetaspaceSizeOption() && !JavaUtil.isCurrentJavaAtLeast18()) return;

    String key = newOption.getKey();
    Option oldOption = myOptions.get(key);
    // A removal applies only if nothing is stored yet or it matches the stored option; the marker
    // then replaces it at the end. For example, "-Xmx1g" then "+Xmx" leaves the marker "+Xmx",
    // which getJvmOptions skips. A non-matching removal is ignored.
    if (newOption.isOptionToRemove()) {
      if (oldOption == null || newOption.removes(oldOption)) {
        myOptions.remove(key);
        myOptions.put(key, newOption);
      }
    }
    else {
      // Taking out the old entry makes the result of an alias expansion move to the end; oldOption
      // is still held for the merge below.
      if (newOption.isExpandedAlias()) {
        myOptions.remove(key);
      }
      // A stored removal marker is replaced outright, so "+Xmx" followed by "-Xmx512m" yields
      // "-Xmx512m".
      myOptions.put(key, oldOption == null || oldOption.isOptionToRemove() ? newOption : mergeOptions(key, oldOption, newOption));
    }
  }

  @Nullable
  Option parseOption(@NotNull String jvmOption) throws InvalidJvmOptionException {
    return parseOption(jvmOption, new ParsingContext());
  }

  @Nullable
  private Option parseOption(@NotNull String jvmOption, @NotNull ParsingContext context) throws InvalidJvmOptionException {
    return doParseOption(CmdUtil.unwrap(jvmOption.trim()), context);
  }

  @Nullable
  private Option doParseOption(@NotNull String jvmOption, @NotNull ParsingContext context) throws InvalidJvmOptionException {
    // An empty line is ignored like a comment.
    if (jvmOption.length() == 0) return null;

    char prefix = jvmOption.charAt(0);
    if (prefix == COMMENT_PREFIX) return null;

    // The first character is taken as the prefix whatever it is, and the rest is parsed as the
    // option body.
    String pureJvmOption = jvmOption.substring(1);
    // Alias invocation is checked first, so a declared alias shadows a normal option of the same
    // key.
    Pair<Boolean, Option> result = resolveAlias(prefix, pureJvmOption, jvmOption, context);
    if (result.getFirst()) return result.getSecond();

    // Non-null only while parsing an alias expansion; it holds the outermost invocation text,
    // which asRawString prints and whose '+' prefix forces removal.
    String alias = context.getMainAlias();
    CmdUtil.SystemProperty property = CmdUtil.parseSystemProperty(jvmOption);
    if (property != null) {
      // Keeps the original prefix, so '*' properties become env system properties under the key
      // "D" plus the name.
      return new Option(prefix, "D" + property.getName(), SYSTEM_PROPERTY_SEPARATOR, property.getValue(), alias, myVariables);
    }
    if (prefix != OPTION_PREFIX && prefix != OPTION_TO_REMOVE_PREFIX && prefix != ALIAS_PREFIX) {
      throw new InvalidJvmOptionException("Failed to parse JVM option: " + jvmOption);
    }
    // "+Xmx" yields a null value, which makes it a removal that matches any stored Xmx.
    for (String key : ourMemoryOptionKeys) {
      if (pureJvmOption.startsWith(key)) {
        String value = pureJvmOption.substring(key.length());
        return new Option(prefix, key, EMPTY_SEPARATOR, value.length() == 0 ? null : value, alias, myVariables);
      }
    }
    boolean isXXOption = pureJvmOption.startsWith(XX_OPTION_PREFIX);
    boolean isAlias = prefix == ALIAS_PREFIX;
    // Order matters: XX options split at '=', alias declarations at '=', multi-value options at
    // '=', and everything else at ':'.
    String separator = isXXOption ? XX_OPTION_SEPARATOR : isAlias ? ALIAS_SEPARATOR : isMultiValueOption(pureJvmOption) ? MULTI_VALUE_OPTION_SEPARATOR : OPTION_SEPARATOR;
    KeyValue keyValue = KeyValue.parse(pureJvmOption, separator);
    String key = keyValue.getKey();
    String value = keyValue.getValue();
    // "-XX:+UseG1GC" gives key "UseG1GC" with flag true. The stored key "XX:UseG1GC" leaves out
    // the flag, so a later "-XX:-UseG1GC" replaces it. A value such as "-XX:MaxMetaspaceSize=256m"
    // leaves the flag null.
    if (isXXOption) {
      key = key.substring(XX_OPTION_PREFIX.length());
      Boolean flag = null;
      if (value == null) {
        if (key.startsWith("+")) flag = true;
        if (key.startsWith("-")) flag = false;
        if (flag != null) key = key.substring(1);
      }
      return new XXOption(prefix, key, separator, flag, value, alias, myVariables);
    }
    // "@name=value" yields an Alias declaration; "@name" with no value yields a removal of that
    // declaration.
    return isAlias ? new Alias(prefix, key, separator, value, alias) : new Option(prefix, key, separator, value, alias, myVariables);
  }

  @NotNull
  private Pair<Boolean, Option> resolveAlias(char prefix, @NotNull String pureJvmOption, @NotNull String jvmOption, @NotNull ParsingContext context) throws InvalidJvmOptionException {
    Pair<Boolean, Option> resolvedAlias;
    try {
      if (prefix != OPTION_PREFIX && prefix != OPTION_TO_REMOVE_PREFIX) {
        resolvedAlias = Pair.create(false, null);
      }
      else {
        // An invocation splits at ':', so "-name:arg" looks up "@name" and passes "arg" as the
        // user value.
        KeyValue keyValue = KeyValue.parse(pureJvmOption, OPTION_SEPARATOR);
        Option alias = myOptions.get(ALIAS_PREFIX + keyValue.getKey());
        if (alias == null || !alias.isAlias()) {
          resolvedAlias = Pair.create(false, null);
        }
        else {
          // A stored alias with a null value is a removal marker; resolveAliasValue then returns
          // null and the text is parsed as an ordinary option.
          String aliasValue = resolveAliasValue(alias.getValue(), keyValue.getValue());
          if (aliasValue != null) {
            // This must run before the recursive parse so that a cycle is caught instead of
            // recursing forever.
            context.visitAlias(pureJvmOption, jvmOption);
            // Parses again with the same context, so expansions may invoke further aliases.
            resolvedAlias = Pair.create(true, parseOption(aliasValue, context));
          }
          else {
            resolvedAlias = Pair.create(false, null);
          }
        }
      }
    }
    catch (InvalidJvmOptionException e) {
      // Nested failures are wrapped at each level, so the message names every option in the alias
      // chain.
      throw new InvalidJvmOptionException("Failed to parse JVM option: " + jvmOption + " (" + e.getMessage() + ")", e);
    }
    return resolvedAlias;
  }

  @Nullable
  @Contract("null, _ -> null; !null, _ -> !null")
  private static String resolveAliasValue(@Nullable String aliasValue, @Nullable String userValue) {
    // A placeholder is '$' followed by a bound symbol, a default value and the same bound symbol;
    // it is replaced by the user value or the default one, "$$" stands for a single '$'
    if (aliasValue == null) return null;

    // Example: with aliasValue "-Xmx$!512m!" and user value "1g", the "!512m!" placeholder becomes
    // "1g", giving "-Xmx1g". Every placeholder receives the same user value.
    StringBuilder result = new StringBuilder();
    int length = aliasValue.length();

    int prevPos = 0;
    int curPos;
    while ((curPos = aliasValue.indexOf('$', prevPos)) != -1) {
      result.append(aliasValue, prevPos, curPos);
      prevPos = curPos;
      // A lone trailing '$' ends the scan; the final append copies it literally.
      if (prevPos == length - 1) {
        break;
      }
      else {
        prevPos++;
      }
      char boundSymbol = aliasValue.charAt(prevPos);
      prevPos++;
      if (boundSymbol == '$') {
        result.append('$');
      }
      else {
        curPos = aliasValue.indexOf(boundSymbol, prevPos);
        String defaultValue;
        // An unclosed placeholder takes the rest of the string as its default.
        if (curPos == -1) {
          defaultValue = aliasValue.substring(prevPos);
          prevPos = length;
        }
        else {
          defaultValue = aliasValue.substring(prevPos, curPos);
          prevPos = curPos + 1;
        }
        result.append(StringUtil.notNullize(userValue, defaultValue));
      }
    }

    result.append(aliasValue, prevPos, length);

    return result.toString();
  }

  private static boolean isMultiValueOption(@NotNull String pureJvmOption) {
    for (String keyPrefix : ourMultiValueOptionKeyPrefixes) {
      if (pureJvmOption.startsWith(keyPrefix)) return true;
    }
    return false;
  }

  @NotNull
  private static Option mergeOptions(@NotNull String key, @NotNull Option oldOption, @NotNull Option newOption) {
    return (!ourMemoryOptionKeys.contains(key) && (!oldOption.isSizeOption() || !newOption.isSizeOption()))
           ? newOption
           : maxValueOption(oldOption, newOption);
  }

  @NotNull
  private static Option maxValueOption(@NotNull Option option1, @NotNull Option option2) {
    // On a tie the second argument, which is the newer option, wins.
    return getLongValue(option1) > getLongValue(option2) ? option1 : option2;
  }

  /**
   * The suffixes k, m and g are case-insensitive, so "512m" gives 512 × 1048576 = 536870912. Empty
   * or unparsable values count as 0 and lose to any parsable value.
   */
  private static long getLongValue(@NotNull Option option) {
    String value = option.getValue();
    if (StringUtil.isEmpty(value)) return 0L;

    char mod = Character.toLowerCase(value.charAt(value.length() - 1));
    long multiplier = mod == 'k' ? 1024 : mod == 'm' ? 1024 * 1024 : mod == 'g' ? 1024 * 1024 * 1024 : 1;
    try {
      return Long.parseLong(multiplier == 1 ? value : value.substring(0, value.length() - 1)) * multiplier;
    }
    catch (NumberFormatException e) {
      return 0L;
    }
  }

  @Nullable
  @Contract("null, _ -> null; !null, _ -> !null")
  private static String replaceVariables(@Nullable String value, @Nullable Map<String, JvmOptionVariableValueProvider> variables) throws InvalidJvmOptionException {
    if (value == null || variables == null) return value;

    StringBuilder result = new StringBuilder();
    int prevPos = 0;
    int pos = 0;
    while (pos != -1) {
      pos = value.indexOf('%', prevPos);
      // continue leaves the loop, because pos is -1.
      if (pos == -1) {
        result.append(value, prevPos, value.length());
        continue;
      }
      result.append(value, prevPos, pos);
      prevPos = pos;
      pos = value.indexOf('%', prevPos + 1);
      if (pos == -1) {
        result.append(value, prevPos, value.length());
        continue;
      }
      String variableName = value.substring(prevPos + 1, pos);
      if (variableName.isEmpty()) {
        result.append('%');
      }
      else {
        JvmOptionVariableValueProvider variableValueProvider = variables.get(variableName);
        if (variableValueProvider != null) {
          result.append(variableValueProvider.get());
        }
        else {
          result.append(value, prevPos, pos + 1);
        }
      }
      prevPos = pos + 1;
    }
    return result.toString();
  }

  /**
   * myKey identifies the map entry; the display key is what gets printed. Raw fields keep the text
   * before variable substitution, for asRawString.
   */
  static class Option {
    private final char myPrefix;
    @NotNull
    private final String myKey;
    @NotNull
    private final String myRawDisplayKey;
    @NotNull
    private final String myDisplayKey;
    @NotNull
    private final String mySeparator;
    @Nullable
    private final String myRawValue;
    @Nullable
    private final String myValue;
    @Nullable
    private final String myAlias;

    private Option(char prefix, @NotNull String key, @NotNull String separator, @Nullable String value, @Nullable String alias, @Nullable Map<String, JvmOptionVariableValueProvider> variables) throws InvalidJvmOptionException {
      this(prefix, key, key, separator, value, alias, isForcedRemove(alias), variables);
    }

    private Option(char prefix, @NotNull String key, @NotNull String displayKey, @NotNull String separator, @Nullable String value, @Nullable String alias, boolean isForcedRemove, @Nullable Map<String, JvmOptionVariableValueProvider> variables) throws InvalidJvmOptionException {
      // A forced removal drops the value, so its variables are never substituted.
      this(prefix, key, displayKey, replaceVariables(displayKey, variables), separator, value, isForcedRemove ? null : replaceVariables(value, variables), alias, isForcedRemove);
    }

    private Option(char prefix, @NotNull String key, @NotNull String rawDisplayKey, @NotNull String displayKey, @NotNull String separator, @Nullable String rawValue, @Nullable String value, @Nullable String alias, boolean isForcedRemove) {
      mySeparator = separator;
      // When the alias invocation began with '+', every option from its expansion becomes a
      // value-less removal. Alias overrides canChangePrefix, so declarations keep '@'.
      myPrefix = canChangePrefix() && isForcedRemove ? OPTION_TO_REMOVE_PREFIX : prefix;
      myKey = key;
      myRawDisplayKey = rawDisplayKey;
      myDisplayKey = displayKey;
      myRawValue = isForcedRemove ? null : rawValue;
      myValue = isForcedRemove ? null : value;
      myAlias = alias;
    }

    protected boolean canChangePrefix() {
      return true;
    }

    protected static boolean isForcedRemove(@Nullable String alias) {
      return !StringUtil.isEmpty(alias) && alias.charAt(0) == OPTION_TO_REMOVE_PREFIX;
    }

    @NotNull
    public String getKey() {
      return myKey;
    }

    @Nullable
    public String getValue() {
      return myValue;
    }

    @NotNull
    public String asRawString() {
      return CmdUtil.wrap(StringUtil.notNullize(myAlias, makeString(myRawDisplayKey, myRawValue)));
    }

    @NotNull
    public String asString() {
      return makeString(myDisplayKey, myValue);
    }

    @NotNull
    private String makeString(@NotNull String key, @Nullable String value) {
      // A null value omits the separator as well, so "-Xmx" plus "1g" with the empty separator
      // gives "-Xmx1g", and "+Xmx" stays bare.
      return myPrefix + key + (value == null ? "" : mySeparator + value);
    }

    public boolean isEnvSystemProperty() {
      return myPrefix == ENV_SYSTEM_PROPERTY_PREFIX;
    }

    public boolean isRealOption() {
      return !isAlias() && !isOptionToRemove();
    }

    public boolean isOptionToRemove() {
      return myPrefix == OPTION_TO_REMOVE_PREFIX;
    }

    public boolean isAlias() {
      return false;
    }

    public boolean removes(@NotNull Option that) {
      // "+Dfoo=a" removes "-Dfoo=a" but not "-Dfoo=b"; "+Dfoo" removes either.
      return that.isOptionToRemove() || myValue == null || myValue.equals(that.myValue);
    }

    public boolean isSizeOption() {
      return false;
    }

    public boolean isPermSizeOption() {
      return false;
    }

    public boolean isMetaspaceSizeOption() {
      return false;
    }

    public boolean isExpandedAlias() {
      return myAlias != null;
    }
  }

  private static class XXOption extends Option {
    @NotNull
    private final String myOriginalKey;
    @Nullable
    private final Boolean myFlag;

    private XXOption(char prefix, @NotNull String key, @NotNull String separator, @Nullable Boolean flag, @Nullable String value, @Nullable String alias, @Nullable Map<String, JvmOptionVariableValueProvider> variables) throws InvalidJvmOptionException {
      // The key leaves out the flag so both flag states share one entry; the display key keeps "+"
      // or "-".
      super(prefix, XX_OPTION_PREFIX + key, XX_OPTION_PREFIX + (flag == null ? "" : flag ? "+" : "-") + key, separator, value, alias, isForcedRemove(alias), variables);
      myOriginalKey = key;
      myFlag = flag;
    }

    @Override
    public boolean removes(@NotNull Option that) {
      if (myFlag == null) return super.removes(that);
      // Flagged removals match only the same flag: "+XX:+UseG1GC" removes "-XX:+UseG1GC" but not
      // "-XX:-UseG1GC".
      return that.isOptionToRemove() || that instanceof XXOption && myFlag.equals(((XXOption)that).myFlag);
    }

    @Override
    public boolean isSizeOption() {
      // Flag options never count as sizes; a valued option whose name ends in "Size", such as
      // MaxMetaspaceSize, does.
      return myFlag == null && myOriginalKey.endsWith("Size");
    }

    @Override
    public boolean isPermSizeOption() {
      return myOriginalKey.equals("PermSize") || myOriginalKey.equals("MaxPermSize");
    }

    @Override
    public boolean isMetaspaceSizeOption() {
      return myOriginalKey.equals("MetaspaceSize") || myOriginalKey.equals("MaxMetaspaceSize");
    }
  }

  private static class Alias extends Option {
    private Alias(char prefix, @NotNull String key, @NotNull String separator, @Nullable String value, @Nullable String alias) {
      // The map key carries '@' while the display key does not; the prefix '@' is printed instead.
      // No variable substitution is applied, so the raw and final values are the same.
      super(prefix, ALIAS_PREFIX + key, key, key, separator, value, value, alias, isForcedRemove(alias));
    }

    @Override
    protected boolean canChangePrefix() {
      return false;
    }

    @Override
    public boolean isOptionToRemove() {
      // A declaration without a value is treated as a removal, so "@name" deletes an earlier
      // "@name=...".
      return getValue() == null;
    }

    @Override
    public boolean isAlias() {
      return true;
    }
  }

  /**
   * Shared across one recursive alias expansion.
   */
  private static class ParsingContext {
    @NotNull
    private final Set<String> myVisitedAliases = new HashSet<String>();
    @Nullable
    private String myMainAlias;

    public void visitAlias(@NotNull String pureJvmOption, @NotNull String jvmOption) throws InvalidJvmOptionException {
      // Visits are keyed by the option body with its arguments, so invoking the same text twice in
      // one chain counts as a cycle.
      if (!myVisitedAliases.add(pureJvmOption)) {
        throw new InvalidJvmOptionException("There is an alias cycle");
      }
      if (myMainAlias == null) {
        myMainAlias = jvmOption;
      }
    }

    @Nullable
    public String getMainAlias() {
      return myMainAlias;
    }
  }

  private static class KeyValue {
    @NotNull
    private final String myKey;
    @Nullable
    private final String myValue;

    private KeyValue(@NotNull String key, @Nullable String value) {
      myKey = key;
      myValue = value;
    }

    @NotNull
    private String getKey() {
      return myKey;
    }

    @Nullable
    private String getValue() {
      return myValue;
    }

    @NotNull
    private static KeyValue parse(@NotNull String str, @NotNull String separator) {
      // Splits at the first separator. Skipping one character past it fits every separator passed
      // here, since all are one character long. With no separator, the value is null.
      int sepPos = str.indexOf(separator);
      return sepPos == -1 ? new KeyValue(str, null) : new KeyValue(str.substring(0, sepPos), str.substring(sepPos + 1));
    }
  }
}
