package com.jetbrains.launcher;

/** ConfiguringService adapter. */
@SuppressWarnings("unused")
public abstract class ConfiguringServiceAdapter implements ConfiguringService {
}
