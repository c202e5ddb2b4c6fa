/*
 * Rewrites option lines, keeping comments and unrelated lines, so that they reflect a map of new
 * option values. A subclass parses each line after any run of leading comment prefixes is
 * stripped. The lines are then walked from the end, so the last line for a key is the one
 * rewritten. Keys not found in the text are appended. A null value, or one the subclass marks for
 * removal, disables matching lines and may add a removal line instead.
 */
package com.jetbrains.launcher.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OptionsProcessor<Opt, PLine extends OptionsProcessor.ParsedLine<PLine, Opt>, E extends Throwable> {
  @NotNull
  private final Map<String, Opt> myNewOptions;
  /**
   * When true, only commented-out lines for kept keys are refreshed, staying commented, and
   * nothing is appended.
   */
  private final boolean myFixCommentedOptionsOnly;

  public OptionsProcessor(@NotNull Map<String, Opt> newOptions, boolean fixCommentedOptionsOnly) {
    this.myNewOptions = newOptions;
    this.myFixCommentedOptionsOnly = fixCommentedOptionsOnly;
  }

  @NotNull
  public List<String> processOptionLines(@NotNull List<String> lines) throws E {
    Set<String> updatedKeys = new HashSet<String>();
    List<PLine> parsedLines = this.parseLines(lines);

    // Walking backwards lets an insertion at i + 1 leave the lines still to be visited where they
    // are.
    for(int i = parsedLines.size() - 1; i >= 0; --i) {
      PLine line = parsedLines.get(i);
      String key = line.getKey();
      if(key != null && this.myNewOptions.containsKey(key)) {
        Opt option = this.myNewOptions.get(key);
        // In fix-only mode, active lines and removal lines are left as they are.
        if(this.myFixCommentedOptionsOnly) {
          if(!this.isOptionToRemove(option) && line.isCommented() && !line.isRemovingLine()) {
            parsedLines.set(i, this.createLine(key, option).commentOut());
          }
        } else if(this.isOptionToRemove(option)) {
          // An existing removal line is kept as the canonical one only if it already states this
          // removal and no later line has claimed the key; otherwise it is commented out.
          if(line.isRemovingLine()) {
            if(line.hasSameValue(option) && updatedKeys.add(key)) {
              parsedLines.set(i, this.createLine(key, option));
            } else {
              parsedLines.set(i, line.commentOut());
            }
          } else {
            // A plain line for a removed key is disabled and the key counts as handled. A removal
            // line is added after it at most once per key, and only if the subclass wants one.
            parsedLines.set(i, line.commentOut());
            if(updatedKeys.add(key) && this.addRemovingLines()) {
              parsedLines.add(i + 1, this.createLine(key, option));
            }
          }
        } else if(line.isRemovingLine()) {
          // For a kept key, a removal line that comes before the line carrying the new value
          // stays; one after that line, or with no such line at all, is commented out.
          if(!updatedKeys.contains(key)) {
            parsedLines.set(i, line.commentOut());
          }
        } else if(updatedKeys.add(key)) {
          parsedLines.set(i, this.createLine(key, option));
        }
      }
    }

    if(!this.myFixCommentedOptionsOnly) {
      // Appending follows the map's iteration order. Null values are skipped, but a non-null value
      // that the subclass marks for removal is still appended through createLine.
      for (Entry<String, Opt> entry : this.myNewOptions.entrySet()) {
        String key = entry.getKey();
        if(updatedKeys.add(key)) {
          Opt option = entry.getValue();
          if(option != null) {
            parsedLines.add(this.createLine(key, option));
          }
        }
      }
    }

    return this.getRawLines(parsedLines);
  }

  @NotNull
  private List<PLine> parseLines(@NotNull List<String> lines) throws E {
    List<PLine> result = new ArrayList<PLine>(lines.size());
    for (String line : lines) {
      result.add(this.parseLine(line));
    }

    return result;
  }

  @NotNull
  private PLine parseLine(@NotNull String line) throws E {
    String commentPrefix = this.getCommentPrefix();
    String actualLine = line.trim();

    boolean isCommented;
    // Strips every leading prefix along with the whitespace around it: with prefix "#", the line "
    // # #-Xmx1g" becomes "-Xmx1g", marked as commented.
    for(isCommented = false; actualLine.startsWith(commentPrefix); actualLine = actualLine.substring(commentPrefix.length()).trim()) {
      isCommented = true;
    }

    return this.doParseLine(line, actualLine, isCommented);
  }

  @NotNull
  protected abstract String getCommentPrefix();

  @NotNull
  protected abstract PLine doParseLine(@NotNull String rawLine, @NotNull String actualLine, boolean commented) throws E;

  /**
   * Implementations must treat null as a removal.
   */
  @Contract("null -> true")
  protected abstract boolean isOptionToRemove(@Nullable Opt option);

  @NotNull
  protected abstract PLine createLine(@NotNull String key, @NotNull Opt option);

  /**
   * When true, removing a key also inserts a removal line just after the disabled line, at most
   * once per key.
   */
  protected abstract boolean addRemovingLines();

  @NotNull
  private List<String> getRawLines(@NotNull List<PLine> parsedLines) {
    List<String> result = new ArrayList<String>(parsedLines.size());
    for (PLine parsedLine : parsedLines) {
      result.add(parsedLine.getRawLine());
    }

    return result;
  }

  public interface ParsedLine<T extends ParsedLine<T, Opt>, Opt> {
    boolean isCommented();

    boolean isRemovingLine();

    @Nullable
    String getKey();

    @NotNull
    String getRawLine();

    @NotNull
    T commentOut();

    /**
     * Used to decide whether an existing removal line can be kept as it is.
     */
    boolean hasSameValue(@NotNull Opt option);
  }
}
