/*
 * Bundles the fixed-files object and a Java-application flag, both set once in the constructor and
 * only read afterwards.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

public class CoreArguments {
    @NotNull
    private final AppFixedFilesEx myFixedFiles;
    private final boolean myIsJavaApplication;

    public CoreArguments(final @NotNull AppFixedFilesEx appFixedFiles, boolean isJavaApplication) {
        myFixedFiles = appFixedFiles;
        myIsJavaApplication = isJavaApplication;
    }

    /**
     * Returns the same instance as getAppFixedFiles, seen only as a PathResolver.
     */
    public @NotNull PathResolver getPathResolver() {
        return myFixedFiles;
    }

    public @NotNull AppFixedFilesEx getAppFixedFiles() {
        return myFixedFiles;
    }
    public boolean isJavaApplication () {
      return myIsJavaApplication;
    }
}
