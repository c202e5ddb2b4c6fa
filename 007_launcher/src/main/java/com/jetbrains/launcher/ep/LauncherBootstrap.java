package com.jetbrains.launcher.ep;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class LauncherBootstrap {
  public static void main(@NotNull String[] args) {
    // Starts through Bootstrap with the shared "common" group and the two suffixes passed as extra
    // arguments.
    Bootstrap.main(Collections.singletonList("common"), LauncherBootstrap.class, args, "-api", "-api-ext");
  }
}
