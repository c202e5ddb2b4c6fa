/*
 * Finds the jar file or directory a class was loaded from. It fetches the URL of the class's own
 * .class resource, then strips the URL scheme, the jar entry suffix and the class's resource path
 * until only a file path remains.
 */
package com.jetbrains.launcher.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.jetbrains.annotations.NotNull;

public class ClasspathUtil {

  @NotNull
  public static File getBootClasspathEntry() throws IOException {
    return getClasspathEntry(BootstrapUtil.class);
  }

  @NotNull
  private static File getClasspathEntry(@NotNull Class aClass) throws IOException {
    // The leading slash makes getResource resolve the path from the classpath root rather than
    // relative to the class's package.
    final String path = classNameToResourcePath(aClass.getName());
    final URL resource = aClass.getResource(path);
    if (resource == null) {
      throw new IOException("Failed to find resource path for class: " + aClass);
    }

    return resourceUrlToClasspathEntry(aClass.getName(), resource);
  }

  @NotNull
  public static File resourceUrlToClasspathEntry(@NotNull String className, @NotNull URL resUrl) throws UnsupportedEncodingException {
    final String path = classNameToResourcePath(className);
    String urlStr = resUrl.toExternalForm();
    // URLDecoder turns '+' into a space, so a literal plus is escaped first to survive decoding.
    urlStr = encodePlusCharacter(urlStr);
    urlStr = URLDecoder.decode(urlStr, "UTF-8");
    if (resUrl.getProtocol() != null) {
      if("jar".equals(resUrl.getProtocol())){
        final int jarSeparatorIndex = urlStr.lastIndexOf("!/");
        if (jarSeparatorIndex >= 0) {
          urlStr = urlStr.substring(0, jarSeparatorIndex);
        }
      }
      // drop URL scheme prefixes up to the first ':' followed by '/'
      int startIndex = urlStr.indexOf(':');
      while (startIndex >= 0 && urlStr.charAt(startIndex + 1) != '/') {
        startIndex = urlStr.indexOf(':', startIndex + 1);
      }
      if (startIndex >= 0) {
        urlStr = urlStr.substring(startIndex + 1);
      }
    }
    // This applies to directory entries such as /opt/app/classes/com/x/Y.class, which becomes
    // /opt/app/classes/. The comparison ignores case.
    if (endsWith(urlStr, path)) {
      urlStr = urlStr.substring(0, urlStr.length() - path.length());
    }
    // strip the leading slash before a Windows drive letter
    if (urlStr.startsWith("/") && urlStr.indexOf(":") == 2) {
      urlStr = urlStr.substring(1);
    }

    return new File(urlStr);
  }

  @NotNull
  private static String classNameToResourcePath(@NotNull String className) {
    return "/" + className.replace('.', '/') + ".class";
  }

  @NotNull
  private static String encodePlusCharacter(@NotNull String orig) {
    return orig.replace("+", "%2B");
  }

  private static boolean endsWith(@NotNull String str, @NotNull String suffix) {
    return suffix.length() <= str.length() &&
           str.regionMatches(true, str.length() - suffix.length(), suffix, 0, suffix.length());
  }

}
