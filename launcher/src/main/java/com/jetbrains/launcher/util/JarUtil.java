/*
 * Finds the first jar that JarFilter accepts in a folder and that holds a given entry path,
 * opening each jar as a zip and closing it in turn.
 */
package com.jetbrains.launcher.util;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JarUtil {
    @Nullable
    public static File findJarWithEntry(@NotNull File libFolder, @NotNull String entryPath) throws IOException {
        File[] list = libFolder.listFiles(new JarFilter());
        // listFiles yields null for a missing or unreadable folder.
        if (list == null) return null;
        for (File jar : list) {
            // A jar that fails to open throws, which ends the search.
            if (contains(jar, entryPath)) return jar;
        }
        return null;
    }

    public static boolean contains(@NotNull File jar, @NotNull String entryPath) throws IOException {
        ZipFile zip = new ZipFile(jar);
        try {
            return zip.getEntry(entryPath) != null;
        } finally {
            zip.close();
        }
    }
}
