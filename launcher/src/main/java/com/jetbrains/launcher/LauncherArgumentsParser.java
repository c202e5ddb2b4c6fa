/*
 * Defines the state machine that Arguments drives: it starts from the initial state and calls next
 * for each argument. A null next state means the argument was not accepted and parsing is over.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LauncherArgumentsParser {
	@NotNull
	State getInitialState();

	interface State {
		@Nullable
		State next(@NotNull String arg);
	}
}
