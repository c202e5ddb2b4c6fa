/*
 * Builds a launcher configuration whose application is driven by external commands rather than a
 * Java main class. Parser reads the launcher.cmd.config properties, turns each command string into
 * an argument array through prepareCommand, and hands the five arrays to the private constructor.
 * The resulting object never changes after construction. It passes itself to a validator or an
 * agent factory, which choose the command-specific handling through validateCmdConfig and
 * createCmdAgent.
 */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.util.CmdUtil;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.LauncherUtil;
import com.jetbrains.launcher.util.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LauncherCmdConfigImpl extends BaseLauncherConfig implements LauncherCmdConfig {
  @Nullable
  private final String[] myConfigureCommand;

  @NotNull
  private final String[] myStartCommand;

  @NotNull
  private final String[] myStatusCommand;

  @NotNull
  private final String[] myStopCommand;

  @NotNull
  private final String[] myStopSoftCommand;

  private LauncherCmdConfigImpl(@Nullable String[] configureCommand,
                                @NotNull String[] startCommand,
                                @NotNull String[] statusCommand,
                                @NotNull String[] stopCommand,
                                @NotNull String[] stopSoftCommand) {
    myConfigureCommand = configureCommand;
    myStartCommand = startCommand;
    myStatusCommand = statusCommand;
    myStopCommand = stopCommand;
    myStopSoftCommand = stopSoftCommand;
  }

  @Override
  public void validate(@NotNull LauncherConfigValidator validator) throws InitException {
    validator.validateCmdConfig(this);
  }

  @NotNull
  @Override
  public <T> T createAgentFacade(@NotNull AgentFacadeFactory<T> factory) {
    return factory.createCmdAgent(this);
  }

  @Nullable
  @Override
  public String[] getConfigureCommand() {
    return myConfigureCommand;
  }

  @NotNull
  @Override
  public String[] getStartCommand() {
    return myStartCommand;
  }

  @NotNull
  @Override
  public String[] getStatusCommand() {
    return myStatusCommand;
  }

  @NotNull
  @Override
  public String[] getStopCommand() {
    return myStopCommand;
  }

  @NotNull
  @Override
  public String[] getStopSoftCommand() {
    return myStopSoftCommand;
  }

  /**
   * Reports itself as not a Java application and resolves each command's program against the
   * application's bin folder.
   */
  public static class Parser extends BaseParser {
    @NotNull
    @Override
    protected String getConfigFileName() {
      return "launcher.cmd.config";
    }

    @Override
    public boolean isJavaApplication() {
      return false;
    }

    @NotNull
    @Override
    protected LauncherConfigEx doParseConfig(@NotNull ParserContext context) throws InitException {
      final File binFolder = context.getAppFixedFiles().getAppBinFolder();

      final Properties properties = context.getProperties();

      // Start, status and stop are fetched through checkProperty, while configure and soft stop
      // are read straight from the properties and may be null.
      final String stopCommand = context.checkProperty("stop.command");
      final String stopSoftCommand = properties.getProperty("stop.soft.command");

      // the soft stop command falls back to the regular stop command when not configured
      return new LauncherCmdConfigImpl(
        prepareCommand(binFolder, properties.getProperty("configure.command"), "configure.command", false),
        prepareCommand(binFolder, context.checkProperty("start.command"), "start.command", true),
        prepareCommand(binFolder, context.checkProperty("status.command"), "status.command", true),
        prepareCommand(binFolder, stopCommand, "stop.command", true),
        prepareCommand(binFolder, stopSoftCommand == null ? stopCommand : stopSoftCommand, "stop.soft.command", true)
      );
    }

    /**
     * Null input yields null; a mandatory command either yields a non-null array or throws, while
     * an optional command with no tokens yields null.
     */
    @Contract("_, null, _, _ -> null; _, !null, _, true -> !null")
    private String[] prepareCommand(@NotNull File binFolder,
                                    @Nullable String command,
                                    @NotNull String commandName,
                                    boolean mandatory) throws InitException {
      if (command == null) {
        return null;
      }

      final List<String> parsedCmdLine = CmdUtil.parseCommandLine(command);
      // An empty token list is tolerated only for configure, the one call that passes mandatory as
      // false.
      if (parsedCmdLine.isEmpty()) {
        if (!mandatory) {
          return null;
        }

        throw new InitException("Command \"" + commandName + "\" is empty");
      }

      // The first token names the program and is resolved against binFolder; the remaining tokens
      // are kept as parsed arguments.
      final File originalProgram = FileUtil.resolvePath(binFolder, parsedCmdLine.get(0));

      // findCommand yields the leading part of the final command line for that program, or null
      // when it finds none, which aborts parsing with the program's absolute path in the message.
      final List<String> cmdLine = LauncherUtil.findCommand(originalProgram);
      if (cmdLine == null) {
        throw new InitException("Bad \"" + commandName + "\" command: program \"" + originalProgram.getAbsolutePath() + "\" is not found");
      }

      // Example: "run.sh --port 80" parses to three tokens, and the result is findCommand's list
      // followed by "--port" and "80".
      cmdLine.addAll(parsedCmdLine.subList(1, parsedCmdLine.size()));
      return StringUtil.toStringArray(cmdLine);
    }
  }
}
