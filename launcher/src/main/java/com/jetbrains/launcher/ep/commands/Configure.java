/*
 * Implements the configure command, which writes property and JVM option arguments into the
 * application's config files and then lets service extensions or a separate configure process
 * finish the work. doRun rejects calls that carry no arguments and works out whether the arguments
 * move the launcher logs folder. It then takes the lock chosen by createConfigureAppLock and calls
 * runUnderLock. Under the lock, dist files are prepared, configureLauncher rewrites .launch.config
 * and .jvmoptions, a new context is built, and doConfigure runs. With the launcher-only option a
 * no-op lock is used and no configure process is started.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppConfigFiles;
import com.jetbrains.launcher.AppConfigFilesEx;
import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.AppFixedFiles;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitAction;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherContextFactory;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.LauncherExtension;
import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.configs.AppConfigImpl;
import com.jetbrains.launcher.configs.properties.AppConfigProperty;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.lock.AppLock;
import com.jetbrains.launcher.lock.AppLockFactory;
import com.jetbrains.launcher.lock.AppState;
import com.jetbrains.launcher.lock.CannotAcquireAppLockException;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.plugins.PluginManager;
import com.jetbrains.launcher.util.ConfiguringArgumentsParser;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.LauncherUtil;
import com.jetbrains.launcher.util.PropertiesUtil;
import com.jetbrains.launcher.util.RuntimeUtil;
import com.jetbrains.launcher.util.StringUtil;
import com.jetbrains.launcher.util.java.InvalidJvmOptionException;
import com.jetbrains.launcher.util.java.JvmOptionsMerger;
import com.jetbrains.launcher.util.java.JvmOptionsUtil;
import com.jetbrains.launcher.util.process.ProcessHandler;
import com.jetbrains.launcher.util.process.ProcessUtilEx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Can run on its own or as a subcommand of another command; the parent name changes only the full
 * name and the usage text.
 */
public class Configure extends BaseCommand {

    @NotNull public static final String NAME = "configure";

    @NotNull private final Logger LOG = Logger.getLogger(Configure.class);

    /**
     * Null for the top-level command; otherwise getFullName puts it in front, so a parent "x"
     * gives "x configure".
     */
    @Nullable private final String myParentCommandName;

    public Configure() {this(null);}

    public Configure(@Nullable String parentCommandName) {myParentCommandName = parentCommandName;}

    @Override
    @NotNull
    public String getName() {return NAME;}

    @NotNull
    @Override
    public String getFullName() {
        return myParentCommandName != null ? myParentCommandName + ' ' + getName() : getName();
    }

    @Override
    @NotNull
    public String getOrderId() {return "b";}

    /**
     * Sends the launcher's own log to the folder these arguments are about to set. Any exception
     * while parsing or resolving is ignored and the base folder is used, so bad arguments cannot
     * break logging setup.
     */
    @Override
    @NotNull
    protected File getLauncherLogsFolder(@NotNull Arguments args, @NotNull AppConfig appConfig, @NotNull AppFiles appFiles) {
        final File launcherLogsDir;
        try {
            launcherLogsDir = getNewLauncherLogsDir(appConfig, appFiles, getArgumentsParser(args).getProperties());
            if (launcherLogsDir != null) {
                return launcherLogsDir;
            }
        }
        catch (Exception ignore) {}
        return super.getLauncherLogsFolder(args, appConfig, appFiles);
    }

    @Nullable
    private static File getNewLauncherLogsDir(@NotNull AppConfig appConfig,
                                              @NotNull AppFiles appFiles,
                                              @NotNull Map<String, String> properties) {
        final String logsDir = properties.get("logs-dir");
        final String launcherLogsDir = properties.get("launcher.logs-dir");
        // Null tells callers the logs folder is unchanged; this happens only when neither property
        // is given.
        if (logsDir == null && launcherLogsDir == null) {
            return null;
        }
        // Each part is picked by StringUtil.notNullize from the argument, the current config path
        // and a literal default. With only logs-dir given, launcher.logs-dir is null, so the
        // second call starts from the configured launcher path.
        final File appLogsDir = appFiles.resolvePath(StringUtil.notNullize(logsDir, appConfig.getAppLogsDirPath(), "logs"));
        return appFiles.resolvePath(appLogsDir, StringUtil.notNullize(launcherLogsDir, appConfig.getLauncherLogsDirPath(), "."));
    }

    @NotNull
    @Override
    protected LoggerMode getLoggerMode(@NotNull Arguments args) {return LoggerMode.LAUNCHER;}

    @NotNull
    @Override
    protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
        final Arguments args = context.getArguments();
        // A call with no -J options and no application arguments has nothing to configure and is
        // rejected before any file or lock is touched.
        if (args.getJvmOptions1().isEmpty() && args.getApplicationArguments().isEmpty()) {
            throw new IllegalArgumentException();
        }

        final AppFiles appFiles = context.getAppFiles();
        // The same parser is used both to find the new logs folder and, later, under the lock to
        // read the properties and JVM options.
        final ConfiguringArgumentsParser argsParser = getArgumentsParser(args);
        final File newLauncherLogsFolder;
        try {
            // Path resolution can throw IOException; this is reported as ERROR before any lock is
            // taken.
            newLauncherLogsFolder = getNewLauncherLogsDir(context.getAppConfig(), appFiles, argsParser.getProperties());
        }
        catch (IOException e) {
            ExceptionUtil.logError(LOG, "Failed to configure JetLauncher", e);
            return LauncherExitCode.ERROR;
        }
        final File oldLauncherLogsFolder = appFiles.getLauncherLogsFolder();
        final AppLock appLock = createConfigureAppLock(args, appFiles, oldLauncherLogsFolder, newLauncherLogsFolder);
        try {
            // The action runs only if the lock is acquired for the CONFIGURE state; otherwise
            // CannotAcquireAppLockException is thrown.
            return AppLockFactory.withLock(appLock, AppState.CONFIGURE, new InitAction() {
                @NotNull
                @Override
                public LauncherExitCode run() throws InitException {
                    return runUnderLock(context, argsParser, newLauncherLogsFolder);
                }
            });
        }
        catch (CannotAcquireAppLockException e) {
            // Tells apart two failures: if the folder is moving and the lock in the new folder is
            // held, another launcher is using that folder; otherwise the usual illegal-state text
            // is logged. Both cases return ILLEGAL_STATE.
            if (isNewLauncherLogsDirectory(oldLauncherLogsFolder, newLauncherLogsFolder) &&
                createAppLock(appFiles, newLauncherLogsFolder).isLocked()) {
                LOG.error("Failed to set logs directory to \"" + newLauncherLogsFolder.getAbsolutePath() +
                          "\": some launcher process is now running using that directory");
            }
            else {
                LOG.error(context.getIllegalAppStateErrorText(AppState.CONFIGURE));
            }
            return LauncherExitCode.ILLEGAL_STATE;
        }
    }

    /**
     * Picks the lock: the launcher-only option uses a no-op lock. If the folder is unchanged or
     * null, the old folder is locked. If the old folder is not a directory, only the new one is
     * locked. Otherwise both are locked together, so no process can use either folder during the
     * move.
     */
    private static AppLock createConfigureAppLock(@NotNull Arguments args,
                                                  @NotNull AppFixedFiles appFixedFiles,
                                                  @NotNull File oldLauncherLogsFolder,
                                                  @Nullable File newLauncherLogsFolder) {
        if (args.containsLauncherOption()) {
            return AppLockFactory.createNoLock();
        }
        if (!isNewLauncherLogsDirectory(oldLauncherLogsFolder, newLauncherLogsFolder)) {
            return createAppLock(appFixedFiles, oldLauncherLogsFolder);
        }
        if (!oldLauncherLogsFolder.isDirectory()) {
            return createAppLock(appFixedFiles, newLauncherLogsFolder);
        }
        return AppLockFactory.createCompositeLock(createAppLock(appFixedFiles, oldLauncherLogsFolder),
                                                  createAppLock(appFixedFiles, newLauncherLogsFolder));
    }

    /**
     * File.equals compares abstract pathnames, so two different spellings of the same directory
     * count as a new folder.
     */
    @Contract("_, null -> false")
    private static boolean isNewLauncherLogsDirectory(@NotNull File oldLauncherLogsFolder, @Nullable File newLauncherLogsFolder) {
        return newLauncherLogsFolder != null && !newLauncherLogsFolder.equals(oldLauncherLogsFolder);
    }

    @NotNull
    private static AppLock createAppLock(@NotNull AppFixedFiles appFixedFiles, @NotNull File launcherLogsFolder) {
        return AppLockFactory.createLock(launcherLogsFolder, appFixedFiles);
    }

    @NotNull
    private LauncherExitCode runUnderLock(@NotNull LauncherContextEx context,
                                          @NotNull ConfiguringArgumentsParser argsParser,
                                          @Nullable File newLauncherLogsFolder) throws InitException {
        // Dist files are prepared before any config file is written.
        Run.prepareConfigDistFiles(context, LOG);
        if (!configureLauncher(context, argsParser, newLauncherLogsFolder)) {
            return LauncherExitCode.ERROR;
        }
        // The new context is built after the files are rewritten, so doConfigure works with a
        // context created from the updated state.
        return doConfigure(LauncherContextFactory.createContext(context));
    }

    @NotNull
    private LauncherExitCode doConfigure(@NotNull LauncherContextEx context) throws InitException {
        final AppFilesEx appFiles = context.getAppFiles();
        // Each ServiceConfig extension applies only if its config file exists. The first non-null
        // exit code ends the command, which skips later extensions and the configure process; null
        // means carry on.
        for (final ServiceConfig serviceConfig : PluginManager.getInstance().loadExtensions(ServiceConfig.class)) {
            if (serviceConfig.getServiceConfigFile(appFiles).isFile()) {
                final LauncherExitCode serviceCode = serviceConfig.configureService(context);
                if (serviceCode != null) {
                    return serviceCode;
                }
            }
        }

        final Arguments args = context.getArguments();
        // In launcher-only mode just the launcher files are changed, so no configure process is
        // started.
        if (args.containsLauncherOption()) {
            return LauncherExitCode.OK;
        }

        try {
            final Process configureProcess = context.createAgentFacade().startConfigureProcess(args);
            // A null process is treated as a failure to start.
            if (configureProcess == null) {
                return LauncherExitCode.ERROR;
            }

            // The process output is routed to the log. finish runs in the finally block, so the
            // handler is closed even when waiting is interrupted.
            final ProcessHandler processHandler = ProcessUtilEx.toLog(ProcessHandler.builder(configureProcess), LOG).build();
            processHandler.start();
            final int exitCode;
            try {
                exitCode = configureProcess.waitFor();
            }
            catch (InterruptedException e) {
                ExceptionUtil.logError(LOG, e);
                return LauncherExitCode.ERROR;
            }
            finally {
                processHandler.finish();
            }
            LOG.debug("Configuration process finished with exit code " + exitCode);
            // The child's numeric exit code is mapped to a launcher exit code.
            return LauncherUtil.getLauncherExitCode(exitCode);
        }
        catch (Exception e) {
            ExceptionUtil.logError(LOG, "Failed to start configuration process", e);
            return LauncherExitCode.ERROR;
        }
    }

    private boolean configureLauncher(@NotNull LauncherContext context,
                                      @NotNull ConfiguringArgumentsParser argsParser,
                                      @Nullable File newLauncherLogsFolder) {
        final Arguments args = context.getArguments();
        try {
            final Map<String, String> newLauncherProperties = new HashMap<String, String>();
            final boolean isLauncherOnly = args.containsLauncherOption();

            final Map<String, AppConfigProperty> allConfigProperties = AppConfigImpl.getAllProperties();
            // Known properties are checked against the arguments, which may throw, and stored as
            // raw text. Unknown ones are an error only in launcher-only mode; otherwise they are
            // skipped here.
            for (final Map.Entry<String, String> entry : argsParser.getProperties().entrySet()) {
                final String propertyName = entry.getKey();
                final AppConfigProperty configProperty = allConfigProperties.get(propertyName);
                if (configProperty != null) {
                    configProperty.checkIsApplicable(args);
                    newLauncherProperties.put(propertyName, configProperty.toRawValue(context, entry.getValue()));
                }
                else if (isLauncherOnly) {
                    throw new InitException("Unknown JetLauncher property: " + propertyName);
                }
            }

            final AppConfigFilesEx appFiles = context.getAppFiles();
            // Files are written only if at least one known property was given. Runtime files are
            // copied first if the logs folder moves, .launch.config is created from its dist copy
            // when missing, and then the new values are written into it.
            if (!newLauncherProperties.isEmpty()) {
                copyRuntimeFilesIfNeeded(context, newLauncherLogsFolder);
                final File launchConfigFile = appFiles.getAppConfigFile(".launch.config");
                if (!launchConfigFile.isFile()) {
                    final File launchConfigDistFile = appFiles.getAppConfigFile(".launch.config.dist");
                    LauncherUtil.copy(launchConfigDistFile, launchConfigFile, null);
                }
                PropertiesUtil.fixPropertyValues(launchConfigFile, newLauncherProperties);
            }

            // JVM options apply only to Java applications. -J options from the command line are
            // merged with those the parser found, and .jvmoptions is created from its dist copy
            // when missing.
            if (args.isJavaApplication()) {
                final List<String> jvmOptions = mergeJvmOptions(args.getJvmOptions1(), argsParser.getJvmOptions());
                if (!jvmOptions.isEmpty()) {
                    final File jvmOptionsFile = appFiles.getAppConfigFile(".jvmoptions");
                    if (!jvmOptionsFile.isFile()) {
                        final File jvmOptionsDistFile = appFiles.getAppConfigFile(".jvmoptions.dist");
                        LauncherUtil.copy(jvmOptionsDistFile, jvmOptionsFile, null);
                    }
                    JvmOptionsUtil.fixJvmOptions(jvmOptionsFile, jvmOptions);
                }
            }
            return true;
        }
        catch (Exception e) {
            ExceptionUtil.logError(LOG, "Failed to configure JetLauncher", e);
            return false;
        }
    }

    /**
     * When the logs folder moves, each runtime file from the current folder is copied by name into
     * the new one. Nothing happens when the new folder is null or equal to the current one.
     */
    private void copyRuntimeFilesIfNeeded(@NotNull LauncherContext context, @Nullable File newLauncherLogsFolder) throws IOException {
        if (newLauncherLogsFolder == null) {
            return;
        }
        final AppFiles oldAppFiles = context.getAppFiles();
        if (newLauncherLogsFolder.equals(oldAppFiles.getLauncherLogsFolder())) {
            return;
        }
        for (final File oldRuntimeFile : RuntimeUtil.getAllAppRuntimeFiles(oldAppFiles)) {
            LauncherUtil.copy(oldRuntimeFile, new File(newLauncherLogsFolder, oldRuntimeFile.getName()), null);
        }
    }

    @NotNull
    private static ConfiguringArgumentsParser getArgumentsParser(@NotNull Arguments args) {
        // The third argument is true unless the launcher-only option is present; the fourth passes
        // whether the application is a Java application.
        return new ConfiguringArgumentsParser(args.getApplicationArguments(), args.getPathResolver(),
                                              !args.containsLauncherOption(), args.isJavaApplication());
    }

    @NotNull
    private static List<String> mergeJvmOptions(@NotNull List<String> argsJvmOptions, @NotNull List<String> appJvmOptions) throws InvalidJvmOptionException {
        // Command-line options are added before the options parsed from the arguments; the merged
        // raw list is what gets written to .jvmoptions.
        JvmOptionsMerger jvmOptionsMerger = new JvmOptionsMerger(null);
        jvmOptionsMerger.addJvmOptions(argsJvmOptions);
        jvmOptionsMerger.addJvmOptions(appJvmOptions);
        return jvmOptionsMerger.getRawJvmOptions();
    }

    @Override
    public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
        // The top-level command prints a full description; as a subcommand it only points back to
        // configure.
        if (myParentCommandName == null) {
            printer.print(
                getFullName(),
                "configures " + context.getAppConfig().getAppName().getName() + ", " + getComplexCommandUsageText()
            );
        }
        else {
            printer.print(getFullName(), "same as \"configure\" command");
        }
    }

    @Override
    public void printStandaloneUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
        final Arguments args = context.getArguments();
        final boolean isJavaApp = args.isJavaApplication();
        final String name = context.getAppConfig().getAppName().getName();

        // The JVM options part of the text, the -J line and the ad hoc options info are shown only
        // for Java applications.
        printer.print(getFullName() + " <argument1> <argument2> ...",
                      "configures " + name + " properties" + (isJavaApp ? " and JVM options" : "")
        );
        // ConsoleLogger.error is used here for plain usage lines, not only for errors.
        ConsoleLogger.error("Arguments can be the following:");
        ConsoleLogger.error();
        printer.print("--<property name>=<property value>", "changes the value of the specified property");
        printer.print("--<property name> <property value>", "changes the value of the specified property");
        printer.print("-f <properties file path>", "reads the properties from the specified file and applies its values");
        if (isJavaApp) {
            AppConfigFilesEx appFiles = context.getAppFiles();
            // The .jvmoptions path is shown relative to the application home.
            String jvmOptionsFileRelPath = FileUtil.getRelativePath(appFiles.getAppHome(), appFiles.getAppConfigFile(
                    ".jvmoptions"));
            printer.print("-J<JVM option>", "adds the specified JVM option to the " + name +
                                            " JVM options list, see additional comments in the \"" + jvmOptionsFileRelPath +
                                            "\" file"
            );
            Run.printAdHocJvmOptionsInfo(true);
        }
        ConsoleLogger.error("Use \"--launcher\" option to configure the launcher only and not pass the specified properties to " + name);
        ConsoleLogger.error();
    }

    /**
     * Extension point for service-specific configuring: getServiceConfigFile decides whether an
     * extension applies, and a non-null result from configureService ends the command with that
     * code.
     */
    public interface ServiceConfig extends LauncherExtension {
        @NotNull
        File getServiceConfigFile(@NotNull AppConfigFiles appFiles);

        @Nullable LauncherExitCode configureService(@NotNull LauncherContextEx context) throws InitException;
    }
}
