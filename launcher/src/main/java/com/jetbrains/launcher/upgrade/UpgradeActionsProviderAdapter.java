package com.jetbrains.launcher.upgrade;

/** Default adapter for upgrade action providers. */
public abstract class UpgradeActionsProviderAdapter implements UpgradeActionsProvider {}
