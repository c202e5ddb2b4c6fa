package com.jetbrains.launcher;

/** RunningService adapter. */
@SuppressWarnings("unused")
public abstract class RunningServiceAdapter implements RunningService {
}
