/*
 * Reads, writes and edits Java properties files. Loading opens a stream from a URL and closes it
 * in finally, even when loading fails, and saving stores with no header comment. fixPropertyValues
 * passes the file's lines through PropertiesProcessor. Its hooks tell the shared OptionsProcessor
 * what a properties line looks like: "#" starts a comment, the key is the text before the first
 * "=", and new lines take the form key=value. ParsedPropertyLine is the per-line record those
 * hooks build.
 */
package com.jetbrains.launcher.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertiesUtil {
  /**
   * Returns the trimmed value; a missing or blank value gives null.
   */
  @Nullable
  public static String getProperty(@Nullable Properties properties, @NotNull String key) {
    String value = properties == null ? null : properties.getProperty(key);
    // Surrounding whitespace is dropped, so "  x " gives "x", while "   " or a missing key gives
    // null.
    return value == null || value.trim().isEmpty() ? null : value.trim();
  }

  public static void loadFromUrl(@NotNull Properties properties, @NotNull URL url) throws IOException {
    InputStream stream = FileUtil.openStream(url);
    try {
      properties.load(stream);
    }
    finally {
      FileUtil.close(stream);
    }
  }

  public static void loadFromFile(@NotNull Properties properties, @NotNull File file) throws IOException {
    loadFromUrl(properties, FileUtil.toURL(file));
  }

  public static void saveToFile(@NotNull Properties properties, @NotNull File file) throws IOException {
    OutputStream stream = new FileOutputStream(file);
    try {
      properties.store(stream, null);
    }
    finally {
      FileUtil.close(stream);
    }
  }

  @NotNull
  public static Map<String, String> toMap(@NotNull Properties properties) {
    Map<String, String> result = new HashMap<String, String>();
    // stringPropertyNames also takes keys from the default properties and only keys whose key and
    // value are both strings; getProperty then resolves defaults the same way.
    for (String name : properties.stringPropertyNames()) {
      result.put(name, properties.getProperty(name));
    }
    return result;
  }

  /**
   * Rewrites the properties file in place: the lines of the given keys get the new values, keys
   * with no line are appended, other lines and comments stay as they are.
   */
  public static void fixPropertyValues(@NotNull File file, @NotNull Map<String, String> newValues) throws IOException {
    List<String> lines = FileUtil.readLines(file);
    // All lines are read first, then the processed list is written back over the same file.
    FileUtil.writeLines(file, new PropertiesProcessor(newValues).processOptionLines(lines));
  }

  private static class PropertiesProcessor extends OptionsProcessor<String, ParsedPropertyLine, RuntimeException> {
    private PropertiesProcessor(@NotNull Map<String, String> newValues) {
      super(newValues, false);
    }

    @NotNull
    @Override
    protected String getCommentPrefix() {
      return "#";
    }

    @NotNull
    @Override
    protected ParsedPropertyLine doParseLine(@NotNull String rawLine, @NotNull String actualLine, boolean commented) {
      // Only "=" separates a key here, so lines such as "a:b" or "a b" get no key. The key is
      // trimmed, " port = 80" gives port, and an empty key as in "=x" counts as none.
      int sepPos = actualLine.indexOf('=');
      String key = sepPos == -1 ? null : actualLine.substring(0, sepPos).trim();
      return new ParsedPropertyLine(rawLine, StringUtil.isEmpty(key) ? null : key, commented);
    }

    @Override
    protected boolean isOptionToRemove(@Nullable String value) {
      // Null values in the new-values map are the ones this hook reports for removal.
      return value == null;
    }

    @NotNull
    @Override
    protected ParsedPropertyLine createLine(@NotNull String key, @NotNull String value) {
      // Backslashes are doubled so that Properties.load reads the value back unchanged; the value
      // C:\dir is written as C:\\dir.
      return new ParsedPropertyLine(key + "=" + value.replace("\\", "\\\\"), key, false);
    }

    @Override
    protected boolean addRemovingLines() {
      return false;
    }
  }

  private static class ParsedPropertyLine implements OptionsProcessor.ParsedLine<ParsedPropertyLine, String> {
    @NotNull private final String myRawLine;
    @Nullable private final String myKey;
    private final boolean myIsCommented;

    private ParsedPropertyLine(@NotNull String rawLine, @Nullable String key, boolean isCommented) {
      myRawLine = rawLine;
      myKey = key;
      myIsCommented = isCommented;
    }

    @Override
    public boolean isCommented() {
      return myIsCommented;
    }

    @Override
    public boolean isRemovingLine() {
      return false;
    }

    @Nullable
    @Override
    public String getKey() {
      return myKey;
    }

    @NotNull
    @Override
    public String getRawLine() {
      return myRawLine;
    }

    @NotNull
    @Override
    public ParsedPropertyLine commentOut() {
      // Commenting out prefixes "#" to the raw line and keeps the key, so the line can still be
      // matched by key; a line already commented is returned as it is.
      return myIsCommented ? this : new ParsedPropertyLine("#" + myRawLine, myKey, true);
    }

    @Override
    public boolean hasSameValue(@NotNull String value) {
      return false;
    }
  }
}
