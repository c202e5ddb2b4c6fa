/*
 * Builds the startup state of an application wrapper process from its command line and system
 * properties, then serves as the facade that hands service creation to a class loaded from the
 * application's lib directories. The constructor runs in a fixed order: log level, logger and app
 * name, then app files and log setup, then a class loader and proxy for the class named by
 * args[0], and finally the remaining arguments, launcher version, start kind and service flag.
 * Each failure along that path logs an error and calls exit(). Proxy disposal is registered as a
 * Destroyer step once the proxy exists.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ApplicationContext;
import com.jetbrains.launcher.contexts.CommonContext;
import com.jetbrains.launcher.log.AppWrapperLoggerEx;
import com.jetbrains.launcher.log.AppWrapperLoggerImpl;
import com.jetbrains.launcher.log.LogInitializer;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.transport.TransportConstants;
import com.jetbrains.launcher.util.AppRuntimeUtil;
import com.jetbrains.launcher.util.ClassLoaderUtil;
import com.jetbrains.launcher.util.JavaInfoUtil;
import com.jetbrains.launcher.util.ManifestUtil;
import com.jetbrains.launcher.util.ProcessUtil;
import com.jetbrains.launcher.util.RuntimeUtil;
import com.jetbrains.launcher.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AppWrapperArguments implements ApplicationFacade, CommonContext, CommandLine, LogSettings {
    @NotNull
    private final LogLevel myLogLevel;
    @NotNull
    private final AppWrapperLoggerImpl myLogger;
    @NotNull
    private final AppName myAppName;
    @NotNull
    private final AppFilesEx myAppFiles;
    @NotNull
    private final AppProxy myAppProxy;
    /**
     * Command-line arguments after the wrapper class name, passed on to the application.
     */
    @NotNull
    private final List<String> myAppWrapperArgs;
    @NotNull
    private final LauncherVersion myLauncherVersion;
    @NotNull
    private final StartKind myStartKind;
    private final boolean myIsService;

    public AppWrapperArguments(@NotNull String[] args) {
        JLThread.setPrefix("[APP-WRAPPER] ");

        // Detected before logging is set up, because LogInitializer.init below takes it as a
        // parameter.
        myLogLevel = detectLogLevel();

        myLogger = new AppWrapperLoggerImpl();

        myAppName = AppNameImpl.detectAppName();

        try {
            myAppFiles = detectAppFiles();
            RuntimeUtil.addRuntimeReplacements(myAppFiles, myAppName);

            // Logging can only be initialized after the app files are known, since the logs folder
            // comes from them; failures before this point go through myLogger.initError.
            LogInitializer.init(myAppFiles, myAppFiles.getLauncherLogsFolder(), LoggerMode.APP_WRAPPER, myLogLevel, null, true);
        } catch (InitException e) {
            myLogger.initError(e);
            exit();
            // keeps the final fields definitely assigned
            throw new IllegalStateException();
        }

        String appCapitalizedName = myAppName.getCapitalizedName();

        myLogger.debug(appCapitalizedName + " Java: " + JavaInfoUtil.printCurrentJavaInfo());
        myLogger.debug(appCapitalizedName + " process ID: " + ProcessUtil.getCurrentPidDescription());
        myLogger._debug(appCapitalizedName + " home directory: " + myAppFiles.getAppHome().getAbsolutePath());
        myLogger.debug("Command line: " + Arrays.toString(args));
        myLogger.debug("JetLauncher logs directory: " + myAppFiles.getLauncherLogsFolder().getAbsolutePath());

        // args[0] names the wrapper class, so it must exist before the proxy is built from it.
        if (args.length == 0) {
            myLogger.internalError("Application wrapper class is not specified");
            exit();
        }

        try {
            URLClassLoader appClassLoader = createAppClassLoader();
            logClassLoader(appClassLoader);
            myAppProxy = new AppProxy(appClassLoader, args[0]);
        } catch (AppProxyException e) {
            myLogger.internalError("Failed to create application wrapper proxy", e);
            exit();
            // keeps the final fields definitely assigned
            throw new IllegalStateException();
        }

        // Registered only after the proxy was created, so the step always has a proxy to dispose.
        Destroyer.get().addStep(new Runnable() {
            @Override
            public void run() {
                myAppProxy.dispose();
            }
        });

        myAppWrapperArgs = new ArrayList<String>();
        // Copies everything after the class name; for {"Wrapper", "-a", "b"} the list is ["-a",
        // "b"], and a single argument gives an empty list.
        myAppWrapperArgs.addAll(Arrays.asList(args).subList(1, args.length));

        myLauncherVersion = detectLauncherVersion();
        myLogger.debug("JetLauncher version: " + getLauncherVersion().asString());

        myStartKind = detectStartKind();
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an
        // absent property gives false.
        myIsService = Boolean.getBoolean(TransportConstants.IS_SERVICE_PROPERTY);
    }

    @Override
    @NotNull
    public ConfiguringService createConfiguringService(@NotNull ApplicationContext context) {
        return myAppProxy.createConfiguringService(context);
    }

    @Override
    @NotNull
    public RunningService createRunningService(@NotNull ApplicationContext context) {
        return myAppProxy.createRunningService(context);
    }

    @NotNull
    public AppName getAppName() {
        return myAppName;
    }

    @NotNull
    @Override
    public AppFilesEx getAppFiles() {
        return myAppFiles;
    }

    @NotNull
    public LauncherVersion getLauncherVersion() {
        return myLauncherVersion;
    }

    @NotNull
    public StartKind getStartKind() {
        return myStartKind;
    }

    public boolean isService() {
        return myIsService;
    }

    @NotNull
    public AppWrapperLoggerEx getLogger() {
        return myLogger;
    }

    @NotNull
    public List<String> getApplicationArguments() {
        // Read-only view over the list filled in the constructor; callers cannot add or remove
        // arguments through it.
        return Collections.unmodifiableList(myAppWrapperArgs);
    }

    @NotNull
    public LogLevel getLogLevel() {
        return myLogLevel;
    }

    @NotNull
    private LogLevel detectLogLevel() {
        // The property must match an enum constant name exactly, case included; a missing or
        // unmatched value falls back to the default level.
        String logLevelName = System.getProperty(TransportConstants.LOG_LEVEL_PROPERTY);
        if (logLevelName != null) {
            for (LogLevel logLevel : LogLevel.values()) {
                if (logLevel.name().equals(logLevelName)) {
                    return logLevel;
                }
            }
        }
        return TransportConstants.DEFAULT_LOG_LEVEL;
    }

    @NotNull
    private AppFilesEx detectAppFiles() throws InitException {
        AppFilesEx appFiles = AppFilesImpl.detectFiles();
        if (appFiles == null) {
            // detectFiles returning null is reported as the app home property not being set.
            throw new InitException("Failed to detect " + myAppName.getName() + " home " +
                    "(system property \"" + TransportConstants.APP_HOME_PROPERTY + "\" is not specified)");
        }
        return appFiles;
    }

    @NotNull
    private URLClassLoader createAppClassLoader() {
        List<File> appLibFolders = AppRuntimeUtil.detectLibDirs(myAppFiles.getAppLibFolder());
        // The launcher's own class loader is the parent, so classes loaded from the lib
        // directories resolve ApplicationFacade and the other launcher types through the loader
        // that defined them.
        URLClassLoader cl = ClassLoaderUtil.getClassLoaderByLibDirs(appLibFolders, ApplicationFacade.class.getClassLoader());
        if (null == cl) {
            myLogger.internalError("Failed to create class loader. " +
                    myAppName.getCapitalizedName() + " lib directories: " + appLibFolders);
            exit();
        }
        return cl;
    }

    private void logClassLoader(@NotNull URLClassLoader appClassLoader) {
        StringBuilder sb = new StringBuilder();
        sb.append(myAppName.getCapitalizedName()).append(" class loader:").append(SystemInfo.EOL);
        appendURLClassLoaderInfo(sb, appClassLoader);
        myLogger.debug(sb.toString());
    }

    /**
     * Prints the loader's class name and one URL per line inside braces, then continues up the
     * parent chain.
     */
    private void appendURLClassLoaderInfo(@NotNull StringBuilder sb, @NotNull URLClassLoader classLoader) {
        sb.append(classLoader.getClass().getName()).append(" {").append(SystemInfo.EOL);
        for (URL url : classLoader.getURLs()) {
            sb.append("    ").append(url.toExternalForm()).append(SystemInfo.EOL);
        }
        sb.append("}");
        appendParentClassLoaderInfo(sb, classLoader);
    }

    /**
     * Recursion stops at a null parent; a URLClassLoader parent is printed with its URLs, any
     * other kind by class name only.
     */
    private void appendParentClassLoaderInfo(@NotNull StringBuilder sb, @NotNull ClassLoader classLoader) {
        ClassLoader parent = classLoader.getParent();
        if (parent == null) {
            return;
        }
        sb.append(SystemInfo.EOL).append("with parent ");
        if (parent instanceof URLClassLoader) {
            appendURLClassLoaderInfo(sb, (URLClassLoader) parent);
        } else {
            sb.append(parent.getClass().getName());
            appendParentClassLoaderInfo(sb, parent);
        }
    }

    @NotNull
    private LauncherVersion detectLauncherVersion() {
        try {
            return new LauncherVersionImpl(ManifestUtil.getVersion());
        } catch (IOException e) {
            myLogger.internalError("Failed to detect launcher version", e);
            exit();
            // The return only satisfies the compiler, since exit() is an ordinary void call.
            return null;
        }
    }

    @NotNull
    private StartKind detectStartKind() {
        String startKindOrdinal = System.getProperty(TransportConstants.START_KIND_PROPERTY);
        try {
            // The property holds an ordinal, so "1" selects StartKind.values()[1]; a missing
            // property makes parseInt(null) throw NumberFormatException, and an out-of-range index
            // throws ArrayIndexOutOfBoundsException, and both lead to the default.
            return StartKind.values()[Integer.parseInt(startKindOrdinal)];
        } catch (Exception ignore) {
            return TransportConstants.DEFAULT_START_KIND;
        }
    }

    /**
     * Shared by every failure path above, so they all end the process with the same
     * AppExitCode.EXIT value.
     */
    private static void exit() {
        SystemUtil.exit(AppExitCode.EXIT.getValue());
    }
}
