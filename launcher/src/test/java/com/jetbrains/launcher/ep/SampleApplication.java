package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.ConfiguringService;
import com.jetbrains.launcher.contexts.ApplicationContext;
import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.exceptions.ConfiguringException;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.wrappers.SimpleApplication;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/** The application of the wrapper tests: a main class that stays up, and a facade that records what it is configured with. */
public class SampleApplication extends SimpleApplication {
  public static void main(String[] args) {
    System.out.println("started with " + String.join(" ", args));
    new Thread(() -> {
      while (true) {
        try {
          Thread.sleep(100);
        }
        catch (InterruptedException e) {
          return;
        }
      }
    }).start();
  }

  @NotNull
  @Override
  public ConfiguringService createConfiguringService(@NotNull ApplicationContext context) {
    return (ConfiguringContext c) -> {
      try {
        FileUtil.saveText(new File(c.getAppFiles().getAppHome(), "configured.txt"), new TreeMap<>(c.getProperties()).toString());
      }
      catch (IOException e) {
        throw new ConfiguringException(e.getMessage(), e);
      }
    };
  }
}
