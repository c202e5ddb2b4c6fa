/*
 * Holds a plugin's name and home folder, set once in the constructor. The lib folder is derived
 * from the home folder on each call.
 */
package com.jetbrains.launcher.plugins;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class PluginContextImpl implements PluginContext {
    @NotNull
    private final String myPluginName;

    @NotNull
    private final File myPluginHome;

    public PluginContextImpl(@NotNull String pluginName, @NotNull File pluginHome) {
        myPluginName = pluginName;
        myPluginHome = pluginHome;
    }

    @Override
    @NotNull
    public String getPluginName() {
        return myPluginName;
    }

    @NotNull
    public File getPluginHome() {
        return myPluginHome;
    }

    @Override
    @NotNull
    public File getPluginLibFolder() {
        // A new File each call; for example, a home folder /opt/p gives /opt/p/lib.
        return new File(myPluginHome, "lib");
    }
}
