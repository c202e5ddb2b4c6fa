/*
 * Carries a URL, an optional auth token and optional parameters as a serializable request;
 * setAuthToken can add the token later, and the no-arg constructor leaves every field null.
 */
package com.jetbrains.launcher.transport;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Request implements Serializable {

  private static final long serialVersionUID = 1627393138661928926L;

  private Map<String, String> myParams;
  private String myURL;
  private String myAuthToken;

  @SuppressWarnings("unused")
  public Request() {
  }

  public Request(@NotNull String url, @Nullable Map<String, String> params) {
    myURL = url;
    myParams = params;
  }

  public Request(@NotNull String url, @NotNull String authToken, @Nullable Map<String, String> params) {
    myURL = url;
    myAuthToken = authToken;
    myParams = params;
  }

  @Nullable
  public String getURL() {
    return myURL;
  }

  public void setAuthToken(@NotNull String authToken) {
    myAuthToken = authToken;
  }

  @Nullable
  public String getAuthToken() {
    return myAuthToken;
  }

  @NotNull
  public Map<String,String> getParams() {
    // A null map becomes an empty map; any other map comes back as a read-only view, so callers
    // cannot change the stored parameters.
    return myParams == null ? Collections.emptyMap() : Collections.unmodifiableMap(myParams);
  }

  @NotNull
  public String describe() {
    // Leaves out the auth token; a null URL prints as 'null'.
    return "'" + getURL() + "', params: " + getParams();
  }
}
