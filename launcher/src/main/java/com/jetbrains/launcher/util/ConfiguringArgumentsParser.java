/*
 * Turns launcher command-line arguments into an ordered list of property loaders plus a list of
 * JVM options, throwing IllegalArgumentException at construction for a missing value, a disallowed
 * -J option or an unknown argument. Properties come from "--name=value", "--name value" and "-f
 * file", with file paths resolved through the given PathResolver. Nothing is read from disk until
 * getProperties runs the loaders in argument order, so a later source overrides an earlier one for
 * the same key, and then caches the merged map.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.PathResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfiguringArgumentsParser {
    @NotNull
    public static final String PROPERTY_PREFIX = "--";
    @NotNull
    public static final String PROPERTY_VALUE_SEPARATOR = "=";
    @NotNull
    public static final String FILE_OPTION = "-f";
    @NotNull
    public static final String JVM_OPTION_PREFIX = "-J";

    @NotNull
    private final List<PropertiesLoader> myLoaders;
    @NotNull
    private final List<String> myJvmOptions;

    @Nullable
    private Map<String, String> myProperties;

    /**
     * Rejects unknown arguments and accepts -J options.
     */
    public ConfiguringArgumentsParser(@NotNull List<String> args, @NotNull PathResolver pathResolver) {
        this(args, pathResolver, false);
    }

    /**
     * Accepts -J options; only the unknown-argument rule is configurable here.
     */
    public ConfiguringArgumentsParser(@NotNull List<String> args, @NotNull PathResolver pathResolver, boolean allowUnknownArguments) {
        this(args, pathResolver, allowUnknownArguments, true);
    }

    public ConfiguringArgumentsParser(@NotNull List<String> args, @NotNull PathResolver pathResolver, boolean allowUnknownArguments, boolean parseJvmOptions) {
        myLoaders = new ArrayList<PropertiesLoader>();
        myJvmOptions = new ArrayList<String>();
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            if (arg.startsWith(PROPERTY_PREFIX)) {
                int startPos = PROPERTY_PREFIX.length();
                // The search starts after the prefix, so "--a=b=c" splits at the first separator
                // into name "a" and value "b=c".
                int sepPos = arg.indexOf(PROPERTY_VALUE_SEPARATOR, startPos);
                if (sepPos == -1) {
                    // "--name value": the value is the next argument
                    i++;
                    if (i >= args.size()) {
                        throw new IllegalArgumentException("No value is specified for the \"" + arg + "\" option");
                    }
                    myLoaders.add(new SinglePropertyLoader(arg.substring(startPos), args.get(i)));
                }
                else {
                    myLoaders.add(new SinglePropertyLoader(arg.substring(startPos, sepPos), arg.substring(sepPos + PROPERTY_VALUE_SEPARATOR.length())));
                }
            }
            else if (arg.equals(FILE_OPTION)) {
                i++;
                if (i >= args.size()) {
                    throw new IllegalArgumentException("No file is specified for the \"" + arg + "\" option");
                }
                // The path is resolved now, but the file is opened only later in getProperties, so
                // a missing file surfaces as IOException there rather than here.
                myLoaders.add(new FilePropertiesLoader(pathResolver.resolvePath(args.get(i))));
            }
            else if (arg.startsWith(JVM_OPTION_PREFIX)) {
                if (!parseJvmOptions) {
                    throw new IllegalArgumentException("Cannot configure JVM options");
                }
                // The text after the prefix is kept verbatim, e.g. "-J-Xmx512m" stores "-Xmx512m";
                // a bare "-J" stores an empty string.
                myJvmOptions.add(arg.substring(JVM_OPTION_PREFIX.length()));
            }
            else if (!allowUnknownArguments) {
                throw new IllegalArgumentException("Unknown argument: " + arg);
            }
        }
    }

    @NotNull
    public Map<String, String> getProperties() throws IOException {
        if (myProperties == null) {
            Properties properties = new Properties();
            for (PropertiesLoader loader : myLoaders) {
                loader.loadTo(properties);
            }
            myProperties = PropertiesUtil.toMap(properties);
        }
        // A read-only view over the cached map, so callers cannot change the state shared by later
        // calls.
        return Collections.unmodifiableMap(myProperties);
    }

    @NotNull
    public List<String> getJvmOptions() {
        return Collections.unmodifiableList(myJvmOptions);
    }

    /**
     * Loaders all write into one shared Properties object, and each put replaces any earlier
     * value, which is what lets later arguments win.
     */
    private interface PropertiesLoader {
        void loadTo(@NotNull Properties properties) throws IOException;
    }

    private static class FilePropertiesLoader implements PropertiesLoader {
        @NotNull
        private final File myFile;

        private FilePropertiesLoader(@NotNull File file) {
            myFile = file;
        }

        @Override
        public void loadTo(@NotNull Properties properties) throws IOException {
            PropertiesUtil.loadFromFile(properties, myFile);
        }
    }

    private static class SinglePropertyLoader implements PropertiesLoader {
        @NotNull
        private final String myName;

        @NotNull
        private final String myValue;

        private SinglePropertyLoader(@NotNull String name, @NotNull String value) {
            myName = name;
            myValue = value;
        }

        @Override
        public void loadTo(@NotNull Properties properties) {
            properties.put(myName, myValue);
        }
    }
}
