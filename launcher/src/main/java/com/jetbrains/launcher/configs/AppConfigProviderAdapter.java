/*
 * Empty abstract base that subclasses use to implement AppConfigProvider.
 */
package com.jetbrains.launcher.configs;

public abstract class AppConfigProviderAdapter implements AppConfigProvider {
}
