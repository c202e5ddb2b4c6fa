/*
 * Immutable pair of a URL and an existence flag supplied by the caller; the URL itself is not
 * checked here.
 */
package com.jetbrains.launcher;

import java.net.URL;

import org.jetbrains.annotations.NotNull;

public class Resource {
  @NotNull
  private final URL myURL;

  private final boolean myExists;

  public Resource(@NotNull final URL url, final boolean exists) {
    myURL = url;
    myExists = exists;
  }

  @NotNull
  public URL getURL() {
    return myURL;
  }

  public boolean exists() {
    return myExists;
  }
}
