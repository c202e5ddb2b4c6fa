/*
 * Static helpers for the launcher's file work: reading and writing text or lines in a named
 * charset (UTF-8 by default), creating directories, deleting files, copying streams, and working
 * out relative paths between canonicalized files. The write methods call ensureParent first, which
 * creates missing parent directories through mkdirs and the retry loop in runFSActionWithRetry.
 * The read and write methods rethrow any IOException with a message passed through
 * UserMessageTransformer.transform, keeping the original as the cause. isFileInside and
 * getShortPath both rely on getRelativePath, which compares the canonical path components from
 * getFilePath.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.UserMessageTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileUtil {
  @NotNull
  public static final String UTF_8 = "UTF-8";

  @NotNull
  public static File resolvePath(@NotNull File baseDir, @NotNull String path) {
    File file = new File(path);
    // A relative path is taken against baseDir, so "conf/x" under base /opt/app becomes
    // /opt/app/conf/x, while an absolute path is returned as given.
    return file.isAbsolute() ? file : new File(baseDir, path);
  }

  @NotNull
  public static String loadText(@NotNull File file) throws IOException {
    return loadText(file, UTF_8);
  }

  @NotNull
  public static String loadText(@NotNull File file, @NotNull String charsetName) throws IOException {
    return loadText(file.toURI().toURL(), charsetName);
  }

  @NotNull
  public static String loadText(@NotNull URL url) throws IOException {
    return loadText(url, UTF_8);
  }

  /**
   * Every text read funnels through this URL overload, so plain files and jar entries share one
   * path; characters are decoded one at a time and the reader is closed in finally, where close
   * errors are dropped.
   */
  @NotNull
  public static String loadText(@NotNull URL url, @NotNull String charsetName) throws IOException {
    Reader reader = null;
    try {
      reader = new InputStreamReader(new BufferedInputStream(openStream(url)), charsetName);
      StringBuilder sb = new StringBuilder();
      for (int c = reader.read(); c >= 0; c = reader.read()) {
        sb.append((char)c);
      }
      return sb.toString();
    }
    catch (IOException e) {
      throw new IOException(UserMessageTransformer.transform("Failed to read file \"" + url.toExternalForm() + "\": " + e.getMessage()), e);
    }
    finally {
      close(reader);
    }
  }

  @NotNull
  public static InputStream openStream(@NotNull URL url) throws IOException {
    final URLConnection urlConnection = url.openConnection();
    // Asks the connection not to serve cached data, so a repeated read of the same URL goes back
    // to its source.
    urlConnection.setUseCaches(false);
    return urlConnection.getInputStream();
  }

  public static void setFileFlag(@NotNull File file) throws IOException {
    // Creates the file or truncates it to zero length; only its existence carries meaning.
    saveText(file, "");
  }

  public static void saveText(@NotNull File file, @NotNull String text) throws IOException {
    saveText(file, text, UTF_8);
  }

  public static void saveText(@NotNull File file, @NotNull String text, @NotNull String charsetName) throws IOException {
    Writer writer = null;
    try {
      ensureParent(file);
      // The file is created or truncated here, only after ensureParent has made the parent
      // directories.
      writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), charsetName);
      writer.write(text);
      // Flushed explicitly because close swallows IOException, so a failed write must surface here
      // to reach the catch block.
      writer.flush();
    }
    catch (IOException e) {
      throw new IOException(UserMessageTransformer.transform("Failed to write " + file + ". " + e.getMessage()), e);
    }
    finally {
      close(writer);
    }
  }

  @NotNull
  public static List<String> readLines(@NotNull File file) throws IOException {
    return readLines(file, UTF_8);
  }

  @NotNull
  public static List<String> readLines(@NotNull File file, @NotNull String charsetName) throws IOException {
    // A missing file yields an empty, unmodifiable list instead of an error.
    if (!file.exists()) return Collections.<String>emptyList();
    List<String> lines = new ArrayList<String>();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
      String line;
      while ((line = reader.readLine()) != null) {
        lines.add(line);
      }
    }
    catch (IOException e) {
      throw new IOException(
        UserMessageTransformer.transform("Failed to read file \"" + file.getAbsolutePath() + "\": " + e.getMessage()), e);
    }
    finally {
      close(reader);
    }
    return lines;
  }

  public static void writeLines(@NotNull File file, @NotNull List<String> lines) throws IOException {
    writeLines(file, lines, UTF_8);
  }

  public static void writeLines(@NotNull File file, @NotNull List<String> lines, @NotNull String charsetName) throws IOException {
    BufferedWriter writer = null;
    try {
      ensureParent(file);
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charsetName));
      for (String line : lines) {
        writer.write(line);
        // newLine writes the platform line separator, so output differs between Windows and other
        // systems.
        writer.newLine();
      }
      writer.flush();
    }
    catch (IOException e) {
      throw new IOException(
        UserMessageTransformer.transform("Failed to write file \"" + file.getAbsolutePath() + "\": " + e.getMessage()), e
      );
    }
    finally {
      close(writer);
    }
  }

  private static void ensureParent(@NotNull File file) throws IOException {
    File parent = file.getParentFile();
    // A bare relative name such as new File("x.txt") has no parent, so writing it fails here
    // instead of landing in the working directory.
    if (parent == null) {
      throw new IOException(UserMessageTransformer.transform("Failed to find parent file for: " + file.getAbsolutePath()));
    }
    mkdirs(parent);
  }

  public static void mkdirs(@NotNull final File dir) throws IOException {
    if (!mkdirsInternal(dir)) {
      throw new IOException(UserMessageTransformer.transform("Failed to create directory: " + dir.getAbsolutePath()));
    }
  }

  private static boolean mkdirsInternal(@NotNull final File dir) {
    // An existing directory returns at once; otherwise the mkdirs result is ignored and success is
    // judged by isDirectory, so a directory created concurrently by someone else still counts.
    return dir.isDirectory() || runFSActionWithRetry(new FSAction() {
      @Override
      public boolean run() {
        dir.mkdirs();
        return dir.isDirectory();
      }

      @Override
      public boolean onFailed() {
        return false;
      }
    });
  }

  /**
   * Accepts null so finally blocks can call it before the stream was opened; close failures are
   * silently discarded.
   */
  public static void close(@Nullable Closeable stream) {
    if (stream == null) {
      return;
    }

    try {
      stream.close();
    }
    catch (IOException ignored) {
    }
  }

  public static boolean isFileInside(@NotNull File baseDir, @NotNull File file) {
    // For base /a, file /a/b gives "b" and is inside, while /c gives "../c" and is not.
    return isInnerPath(getRelativePath(baseDir, file));
  }

  @NotNull
  public static String getShortPath(@NotNull File baseDir, @NotNull File file) {
    String relativePath = getRelativePath(baseDir, file);
    String canonicalPath = getCanonicalPath(file);
    // Picks whichever string is shorter: for base /a/b, file /a/b/c yields "c", while a distant
    // file like /x keeps its canonical path "/x" over "../../x".
    return relativePath.length() < canonicalPath.length() ? relativePath : canonicalPath;
  }

  @NotNull
  public static String getRelativePath(@NotNull File baseDir, @NotNull File file) {
    // Counts leading components shared by both canonical paths, emits one ".." per remaining base
    // component, then appends the file's remaining components, with separators added by
    // StringUtil.append. For base /a/b and file /a/c/d the parts are [/, a, b] and [/, a, c, d];
    // two match, giving one ".." followed by c and d.
    try {
      List<String> baseDirParts = getFilePath(baseDir);
      List<String> fileParts = getFilePath(file);
      int length = Math.min(baseDirParts.size(), fileParts.size());
      int commonLength = 0;
      while (commonLength < length && fileNamesAreEqual(baseDirParts.get(commonLength), fileParts.get(commonLength))) {
        commonLength++;
      }
      // Nothing shared, for example different Windows drives, so no relative form exists.
      if (commonLength == 0) return file.getAbsolutePath();

      if (baseDirParts.size() == commonLength && fileParts.size() == commonLength) return ".";

      StringBuilder sb = new StringBuilder();
      for (int i = baseDirParts.size(); i > commonLength; i--) {
        StringUtil.append(sb, File.separator, "..");
      }
      for (int i = commonLength; i < fileParts.size(); i++) {
        StringUtil.append(sb, File.separator, fileParts.get(i));
      }
      return sb.toString();
    }
    catch (IOException ignore) {
      // Canonicalization failed, so the absolute path is the fallback.
      return file.getAbsolutePath();
    }
  }

  @NotNull
  private static String getCanonicalPath(@NotNull File file) {
    try {
      return file.getCanonicalPath();
    }
    catch (IOException ignore) {
      return file.getAbsolutePath();
    }
  }

  @NotNull
  private static List<String> getFilePath(@NotNull File file) throws IOException {
    List<String> result = new ArrayList<String>();
    // Canonical form resolves "..", "." and symbolic links, so equal locations give equal
    // component lists.
    File parent = file.getCanonicalFile();
    while (parent != null) {
      // Inserting at index 0 while climbing parents orders the list from the root down.
      result.add(0, getFileName(parent));
      parent = parent.getParentFile();
    }
    return result;
  }

  @NotNull
  private static String getFileName(@NotNull File file) {
    String name = file.getName();
    if (name.trim().isEmpty()) {
      // A root has an empty name, so its absolute form such as "/" or "C:\" is used, letting roots
      // on different drives compare unequal.
      return file.getParentFile() == null ? file.getAbsolutePath() : name;
    }
    return name;
  }

  private static boolean fileNamesAreEqual(@NotNull String fileName1, @NotNull String fileName2) {
    // Windows file names compare case-insensitively; other systems compare exactly.
    return SystemInfo.isWindows ? fileName1.equalsIgnoreCase(fileName2) : fileName1.equals(fileName2);
  }

  public static boolean isInnerPath(@NotNull String relativePath) {
    int diff = 0;
    // The separator is quoted because "\" is a regex metacharacter. Depth rises for each name and
    // falls for each "..", and ".." below zero fails at once: "a/../../b" goes 1, 0, -1 and
    // returns false, while "a/../b" stays at or above 0 and returns true.
    for (String part : relativePath.split(Pattern.quote(File.separator))) {
      if (part.equals(".")) continue;
      if (part.equals("..")) {
        diff--;
        if (diff < 0) return false;
      }
      else {
        diff++;
      }
    }
    return true;
  }

  @NotNull
  public static URL getFileInJarUrl(@NotNull File jar, @NotNull String filePath) throws MalformedURLException {
    return new URL("jar:" + toURL(jar).toExternalForm() + "!/" + filePath);
  }

  @NotNull
  public static URL toURL(@NotNull File file) {
    try {
      return file.toURI().toURL();
    }
    catch (MalformedURLException e) {
      // Turns the checked exception into an unchecked one so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  public static boolean runFSActionWithRetry(@NotNull FSAction action) {
    // Up to five attempts with a 200 ms sleep after each failure, about one second in all, before
    // onFailed decides the result.
    for (int i = 0; i < 5; i++) {
      if (action.run()) {
        return true;
      }
      ThreadUtil.sleep(200L);
    }
    return action.onFailed();
  }

  public static void copy(@NotNull File fromFile, @NotNull File toFile) throws IOException {
    FileInputStream fis = new FileInputStream(fromFile);
    try {
      // Overwrites toFile without creating its parent directories, unlike saveText and writeLines.
      copy(fis, toFile);
    }
    finally {
      close(fis);
    }
  }

  public static void copy(@NotNull URL fromUrl, @NotNull File toFile) throws IOException {
    InputStream is = openStream(fromUrl);
    try {
      copy(is, toFile);
    }
    finally {
      close(is);
    }
  }

  /**
   * Only the output stream is closed here; the caller owns fromStream and must close it.
   */
  public static void copy(@NotNull InputStream fromStream, @NotNull File toFile) throws IOException {
    FileOutputStream fos = new FileOutputStream(toFile);
    try {
      copyStreams(fromStream, fos);
    }
    finally {
      close(fos);
    }
  }

  public static void copyStreams(@NotNull InputStream input, @NotNull OutputStream output) throws IOException {
    // Copies in 64 KiB chunks until read returns -1; a read of zero bytes just writes nothing and
    // loops again.
    byte[] buffer = new byte[65536];
    int len = 0;

    while (len != -1) {
      len = input.read(buffer, 0, buffer.length);
      if (len != -1) {
        output.write(buffer, 0, len);
      }
    }
  }

  public static boolean delete(@NotNull final File file) {
    // A file that is already absent counts as deleted; success is judged by exists() after each
    // attempt, not by delete's return value.
    return !file.exists() || runFSActionWithRetry(new FSAction() {
      @Override
      public boolean run() {
        file.delete();
        return !file.exists();
      }

      @Override
      public boolean onFailed() {
        return false;
      }
    });
  }

  /**
   * run returns true once the action has taken effect; onFailed runs once after the final failed
   * attempt, and its value becomes the result of runFSActionWithRetry.
   */
  public interface FSAction {
    boolean run();

    boolean onFailed();
  }
}
