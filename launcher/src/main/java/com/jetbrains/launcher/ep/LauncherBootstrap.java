package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.util.BootstrapUtil;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class LauncherBootstrap {
  public static void main(@NotNull String[] args) {
    // Starts LauncherBootstrap2 through BootstrapUtil with the shared "common" group and the two suffixes passed as extra
    // arguments.
    BootstrapUtil.callMain2(Collections.singletonList("common"), LauncherBootstrap.class, args, "-api", "-api-ext");
  }
}
