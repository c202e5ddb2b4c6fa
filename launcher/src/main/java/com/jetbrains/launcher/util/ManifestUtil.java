/*
 * Reads the Implementation-Version attribute from the manifest of the boot classpath jar,
 * returning "Unknown" when it is missing or empty.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.UserMessageTransformer;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.jetbrains.annotations.NotNull;

public class ManifestUtil {
  @NotNull
  public static String getVersion() throws IOException {
    final File jar = ClasspathUtil.getBootClasspathEntry();
    // A missing path or a directory entry fails with IOException.
    if (!jar.exists() || !jar.isFile()) {
      throw new IOException("Boot jar file is not found");
    }

    final JarFile jarFile = new JarFile(jar);
    try {
      final Manifest mf = jarFile.getManifest();
      // A jar without a manifest is an error, unlike a manifest lacking the version.
      if (mf == null) {
        throw new IOException(UserMessageTransformer.transform("No manifest file in jar: " + jar.getAbsolutePath()));
      }
      else {
        final String version = mf.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        return StringUtil.isEmpty(version) ? "Unknown" : version;
      }
    }
    finally {
      // Closed in finally so the jar handle is released on every path, including the exceptions
      // above.
      jarFile.close();
    }
  }
}
