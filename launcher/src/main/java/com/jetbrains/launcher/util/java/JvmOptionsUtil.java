/*
 * Rewrites a list of JVM option lines to reflect a set of new options, either in memory or in
 * place in a file. New option strings are parsed into a map keyed by option key, then
 * JvmOptionsProcessor walks the existing lines through the shared OptionsProcessor logic, parsing
 * each one with the same parser. ParsedJvmOptionLine wraps each raw line together with its parsed
 * option and whether it sat behind a '#' comment. The overrides below decide how removals and
 * unparseable commented lines are handled.
 */
package com.jetbrains.launcher.util.java;

import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.OptionsProcessor;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JvmOptionsUtil {

  /**
   * Reads the whole file, merges, and writes it back; if parsing throws, the write is never
   * reached and the file keeps its old content.
   */
  public static void fixJvmOptions(@NotNull File file, @NotNull List<String> newJvmOptions) throws IOException, InvalidJvmOptionException {
    List<String> lines = FileUtil.readLines(file);

    lines = doFixJvmOptions(lines, newJvmOptions);

    FileUtil.writeLines(file, lines);
  }

  @SuppressWarnings("WeakerAccess")
  @NotNull
  public static List<String> doFixJvmOptions(@NotNull List<String> lines, @NotNull List<String> newJvmOptions) throws InvalidJvmOptionException {
    final JvmOptionsMerger parser = new JvmOptionsMerger(null);  // used only to parse options
    final Map<String, JvmOptionsMerger.Option> newJvmOptionsMap = new LinkedHashMap<>();
    // Strings for which the parser returns null are dropped; a repeated key replaces the earlier
    // option but keeps its first position in the LinkedHashMap.
    for (String newJvmOption : newJvmOptions) {
      final JvmOptionsMerger.Option option = parser.parseOption(newJvmOption);
      if (option != null) {
        newJvmOptionsMap.put(option.getKey(), option);
      }
    }
    return new JvmOptionsProcessor(newJvmOptionsMap, parser).processOptionLines(lines);
  }

  private static class JvmOptionsProcessor
      extends OptionsProcessor<JvmOptionsMerger.Option, ParsedJvmOptionLine, InvalidJvmOptionException> {
    @NotNull
    private final JvmOptionsMerger myParser;

    private JvmOptionsProcessor(@NotNull Map<String, JvmOptionsMerger.Option> newJvmOptions, @NotNull JvmOptionsMerger parser) {
      super(newJvmOptions, false);
      myParser = parser;
    }

    @Override
    @NotNull
    protected String getCommentPrefix() {
      return "#";
    }

    @NotNull
    @Override
    protected ParsedJvmOptionLine doParseLine(@NotNull String line, @NotNull String actualLine, boolean isCommented) throws InvalidJvmOptionException {
      try {
        return new ParsedJvmOptionLine(line, myParser.parseOption(actualLine), isCommented);
      } catch (InvalidJvmOptionException e) {
        // A commented line that is not a valid option is kept verbatim with no option; only an
        // invalid uncommented line makes the whole merge fail.
        if (isCommented) return new ParsedJvmOptionLine(line, null, true);
        throw e;
      }
    }

    @Override
    protected boolean isOptionToRemove(@Nullable JvmOptionsMerger.Option option) {
      // A null option counts as a removal request, as does any option that marks itself for
      // removal.
      return option == null || option.isOptionToRemove();
    }

    @NotNull
    @Override
    protected ParsedJvmOptionLine createLine(@NotNull String key, @NotNull JvmOptionsMerger.Option newValue) {
      // New lines are written uncommented, in the option's raw form.
      return new ParsedJvmOptionLine(newValue.asRawString(), newValue, false);
    }

    @Override
    protected boolean addRemovingLines() {
      return true;
    }
  }

  private static class ParsedJvmOptionLine implements OptionsProcessor.ParsedLine<ParsedJvmOptionLine, JvmOptionsMerger.Option> {
    @NotNull
    private final String myRawLine;
    @Nullable
    private final JvmOptionsMerger.Option myOption;
    private final boolean myIsCommented;

    public ParsedJvmOptionLine(@NotNull String rawLine, @Nullable JvmOptionsMerger.Option option, boolean isCommented) {
      myRawLine = rawLine;
      myOption = option;
      myIsCommented = isCommented;
    }

    @Override
    public boolean isCommented() {
      return myIsCommented;
    }

    @Override
    public boolean isRemovingLine() {
      return myOption != null && myOption.isOptionToRemove();
    }

    @Nullable
    @Override
    public String getKey() {
      return myOption == null ? null : myOption.getKey();
    }

    @NotNull
    @Override
    public String getRawLine() {
      return myRawLine;
    }

    @NotNull
    @Override
    public ParsedJvmOptionLine commentOut() {
      // Commenting out is idempotent: an already commented line is returned unchanged rather than
      // getting a second '#'.
      return myIsCommented ? this : new ParsedJvmOptionLine("#" + myRawLine, myOption, true);
    }

    @Override
    public boolean hasSameValue(@NotNull JvmOptionsMerger.Option option) {
      // Lines without a parsed option never match; values are compared so that null equals only
      // null.
      if (myOption == null) return false;
      final String myValue = myOption.getValue();
      final String thatValue = option.getValue();
      return myValue == null ? thatValue == null : myValue.equals(thatValue);
    }
  }
}
