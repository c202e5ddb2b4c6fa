/*
 * Holds a trimmed application display name, taken from a system property or a default. The
 * capitalized forms are computed on first request and cached, and withSuffix builds a new instance
 * instead of changing this one.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.constants.AppConfigConstants;
import com.jetbrains.launcher.transport.TransportConstants;
import com.jetbrains.launcher.util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppNameImpl implements AppName {
  @NotNull private final String myName;
  @Nullable private String myCapitalizedName;
  @Nullable private String myAllWordsCapitalizedName;

  @NotNull
  public static AppName detectAppName() {
    String appName = System.getProperty(TransportConstants.APP_NAME_PROPERTY);
    return new AppNameImpl(StringUtil.notNullize(appName, AppConfigConstants.DEFAULT_APP_DISPLAY_NAME));
  }

  public AppNameImpl(@NotNull String name) {
    // Trimming here means the cached variants and withSuffix results never carry surrounding
    // whitespace from the input.
    myName = name.trim();
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getCapitalizedName() {
    // This is computed on the first call and reused afterwards, since myName never changes.
    if (myCapitalizedName == null) myCapitalizedName = StringUtil.capitalize(myName);
    return myCapitalizedName;
  }

  @Override
  @NotNull
  public String getAllWordsCapitalizedName() {
    if (myAllWordsCapitalizedName == null) myAllWordsCapitalizedName = StringUtil.capitalizeAllWords(myName);
    return myAllWordsCapitalizedName;
  }

  @NotNull
  public AppName withSuffix(@NotNull String suffix) {
    // The constructor trims again, so trailing whitespace in the suffix is dropped. For example,
    // "App" with suffix " Service " becomes "App Service".
    return new AppNameImpl(myName + suffix);
  }
}
