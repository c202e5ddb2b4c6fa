/*
 * Suffix appended to config file names to form their dist variants.
 */
package com.jetbrains.launcher.constants;

import org.jetbrains.annotations.NotNull;

public interface CommonConstants {

  @NotNull String DIST_SUFFIX = ".dist";
}
