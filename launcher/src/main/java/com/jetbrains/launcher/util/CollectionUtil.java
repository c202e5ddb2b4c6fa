/*
 * Small collection helpers: a varargs-to-HashSet builder, where duplicate items collapse into one,
 * and a bounds-checked list read.
 */
package com.jetbrains.launcher.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectionUtil {
    @NotNull
    public static <T> Set<T> set(@NotNull T... items) {
        return new HashSet<T>(Arrays.asList(items));
    }

    @Nullable
    public static <T> T getOrNull(@NotNull List<T> list, int index) {
        // Any index outside 0 to size()-1, such as -1 or size() itself, yields null instead of
        // throwing.
        return 0 <= index && index < list.size() ? list.get(index) : null;
    }
}
