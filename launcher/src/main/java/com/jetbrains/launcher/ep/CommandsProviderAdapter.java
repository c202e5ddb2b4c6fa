/*
 * Abstract empty CommandsProvider; concrete subclasses must still implement getCommands.
 */
package com.jetbrains.launcher.ep;

public abstract class CommandsProviderAdapter implements CommandsProvider {
}
