/*
 * Rewrites user-facing messages with an ordered list of regex replacements kept per process
 * context, so each context and the threads sharing it have their own substitutions. addReplacement
 * appends to the list under a lock on it, and transform applies every pair in insertion order.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class UserMessageTransformer {
  @NotNull
  private static final ProcessContext.Key<UserMessageTransformer> USER_MESSAGE_TRANSFORMER_KEY = new ProcessContext.Key<UserMessageTransformer>() {
    @Override
    @NotNull
    public UserMessageTransformer createDefaultValue() {
      return new UserMessageTransformer();
    }
  };

  @NotNull
  private final List<Pair<Pattern, String>> myReplacements = new ArrayList<Pair<Pattern, String>>();

  public static void addReplacement(@NotNull final String regex, @NotNull final String replacement) {
    final List<Pair<Pattern, String>> replacements = getReplacementsList();
    synchronized (replacements) {
      replacements.add(Pair.create(Pattern.compile(regex), replacement));
    }
  }

  @NotNull
  public static String transform(@NotNull final String message) {
    final List<Pair<Pattern, String>> replacements = getReplacementsList();

    final List<Pair<Pattern, String>> replacementsCopy;

    synchronized (replacements) {
      // Copies under the lock so that concurrent addReplacement calls cannot disturb iteration,
      // and the regex work runs without holding it.
      replacementsCopy = new ArrayList<Pair<Pattern, String>>(replacements);
    }

    String result = message;

    for (final Pair<Pattern, String> pair : replacementsCopy) {
      // Each pass works on the previous result, so order matters: replacing "a" with "b" and then
      // "b" with "c" turns "a" into "c".
      result = pair.getFirst().matcher(result).replaceAll(pair.getSecond());
    }

    return result;
  }

  @NotNull
  private static List<Pair<Pattern, String>> getReplacementsList() {
    return ProcessContext.get().getOrCreateValue(USER_MESSAGE_TRANSFORMER_KEY).myReplacements;
  }
}
