/*
 * Splits a raw command line into system options, JVM options, launcher arguments and application
 * arguments, and answers queries about them. The constructor walks the arguments in order while a
 * parser state machine is still accepting them. Once the parser returns a null state, that
 * argument and every later one become application arguments unchanged. Each query then reads from
 * the lists filled during this single pass.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
public class Arguments extends CoreArguments {
	@NotNull
	public static final String RUN_ARG = "run";

	@NotNull
	public static final String RERUN_ARG = "rerun";

	@NotNull
	public static final String FROM_SERVICE_ARG = "from-service";

	@NotNull
	public static final String CONFIGURE_ARG = "configure";

	@NotNull
	public static final String DEV_OPTION = "--dev";

	@NotNull
	public static final String DEBUG_OPTION = "--debug";

	@NotNull
	public static final String QUIET_OPTION = "--quiet";

	@NotNull
	public static final String FORCE_OPTION = "--force";

	@NotNull
	public static final String LAUNCHER_OPTION = "--launcher";

	@NotNull
	public static final String APP_OPTION = "--app";

	@NotNull
	public static final String JVM_OPTION_PREFIX_1 = "-J";

	@NotNull
	public static final String JVM_OPTION_PREFIX_2 = "--J";

	/**
	 * Flags that are recognised anywhere before the parser stops accepting arguments, and are
	 * never passed to the parser.
	 */
	@Static
	@NotNull
	private static final Set<String> ourSystemOptions = CollectionUtil.set(
			DEV_OPTION,
			DEBUG_OPTION,
			QUIET_OPTION,
			FORCE_OPTION,
			LAUNCHER_OPTION,
			APP_OPTION
	);

	/**
	 * Kept exactly as given; getCmdLine returns this same array, not a copy.
	 */
	@NotNull
	private final String[] myCmdLine;

	@NotNull
	private final LauncherArgumentsParser myParser;

	@NotNull
	private final List<String> myOptions = new ArrayList<String>();

	/**
	 * JVM options given with the "-J" prefix, stored with the prefix removed.
	 */
	@NotNull
	private final List<String> myJvmOptions1 = new ArrayList<String>();

	@NotNull
	private final List<String> myJvmOptions2 = new ArrayList<String>();

	@NotNull
	private final List<String> myLauncherArgs = new ArrayList<String>();

	@NotNull
	private final List<String> myApplicationArgs = new ArrayList<String>();

	/**
	 * Not used in parsing; stored so withCmdLine can pass it to the new instance.
	 */
	private final boolean myIsEmbeddedMode;

	public Arguments(@NotNull CoreArguments coreArgs, @NotNull String[] cmdLine, @NotNull LauncherArgumentsParser parser, boolean isEmbeddedMode) {
		super(coreArgs.getAppFixedFiles(), coreArgs.isJavaApplication());

		myCmdLine = cmdLine;
		myParser = parser;
		myIsEmbeddedMode = isEmbeddedMode;

		LauncherArgumentsParser.State state = parser.getInitialState();
		// Example: with a parser that accepts "run" and rejects "foo", the line "--debug run foo
		// --quiet" gives options [--debug], launcher args [run] and application args [foo,
		// --quiet]. "--quiet" lands in the application args because it comes after parsing
		// stopped.
		for (String arg: cmdLine) {
			if (state != null) {
				if (ourSystemOptions.contains(arg)) {
					myOptions.add(arg);
					continue;
				}

				// JVM prefixes are only stripped for Java applications; otherwise "-Jx" goes to
				// the parser like any other argument.
				if (coreArgs.isJavaApplication()) {
					if (arg.startsWith(JVM_OPTION_PREFIX_1)) {
						myJvmOptions1.add(arg.substring(JVM_OPTION_PREFIX_1.length()));
						continue;
					}

					// "--Jx" never matches the "-J" check above, since its second character is
					// '-', so the two prefixes do not overlap.
					if (arg.startsWith(JVM_OPTION_PREFIX_2)) {
						myJvmOptions2.add(arg.substring(JVM_OPTION_PREFIX_2.length()));
						continue;
					}
				}

				// A null result from next ends launcher parsing for good; the outer state check
				// then sends the rest straight to the application list.
				state = state.next(arg);
				if (state != null) {
					myLauncherArgs.add(arg);
					continue;
				}
			}

			myApplicationArgs.add(arg);
		}
	}

	@NotNull
	public Arguments withCmdLine(@NotNull String... newCmdLine) {
		// Re-parses a new command line with the same parser and embedded flag, passing this
		// instance as the core arguments.
		return new Arguments(this, newCmdLine, myParser, myIsEmbeddedMode);
	}

	@NotNull
	public String[] getCmdLine() {
		return myCmdLine;
	}

	@Nullable
	public String getCommandName() {
		// Reads the first element of the combined launcher and application arguments, so it can be
		// an application argument when no launcher argument was accepted.
		return CollectionUtil.getOrNull(getAllArgs(), 0);
	}

	@Nullable
	public String getSubCommandName(int index) {
		return CollectionUtil.getOrNull(getAllArgs(), index);
	}

	@NotNull
	private List<String> getAllArgs() {
		// Builds a new list on each call: launcher arguments first, then application arguments.
		return new ArrayList<String>() {{
			addAll(myLauncherArgs);
			addAll(myApplicationArgs);
		}};
	}

	@NotNull
	public List<String> getApplicationArguments() {
		return Collections.unmodifiableList(myApplicationArgs);
	}

	public boolean isEmbeddedMode() {
		return myIsEmbeddedMode;
	}

	@NotNull
	public LogLevel getLogLevel() {
		// Quiet wins over debug: when both flags are given, the level is WARN.
		return containsOption(QUIET_OPTION) ? LogLevel.WARN : containsOption(DEBUG_OPTION) ? LogLevel.DEBUG : LogLevel.INFO;
	}

	public boolean isStartedFromService() {
		return containsLauncherParam(FROM_SERVICE_ARG);
	}

	public boolean isSyncRun() {
		return containsLauncherParam(RUN_ARG) || containsLauncherParam(RERUN_ARG);
	}

	public boolean isConsole() {
		// True only for a run or rerun that does not also carry the from-service launcher
		// argument.
		return isSyncRun() && !isStartedFromService();
	}

	@NotNull
	public List<String> getJvmOptions1() {
		return Collections.unmodifiableList(myJvmOptions1);
	}

	@NotNull
	public List<String> getJvmOptions2() {
		return Collections.unmodifiableList(myJvmOptions2);
	}

	public boolean containsLauncherParam(@NotNull String param) {
		return myLauncherArgs.contains(param);
	}

	public boolean containsDevOption() {
		return containsOption(DEV_OPTION);
	}

	public boolean containsForceOption() {
		return containsOption(FORCE_OPTION);
	}

	public boolean containsLauncherOption() {
		return containsOption(LAUNCHER_OPTION);
	}

	public boolean containsAppOption() {
		return containsOption(APP_OPTION);
	}

	private boolean containsOption(@NotNull String option) {
		return myOptions.contains(option);
	}
}
