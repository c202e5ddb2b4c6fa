package com.jetbrains.launcher.upgrade;

/** Default adapter for upgrade actions. */
public abstract class UpgradeActionAdapter implements UpgradeAction {
}
