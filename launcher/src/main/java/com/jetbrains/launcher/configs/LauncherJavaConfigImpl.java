package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.InitException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Config for launching a Java application through a wrapper class and its ordered program
 * arguments.
 */
public class LauncherJavaConfigImpl extends BaseLauncherConfig implements LauncherJavaConfig {
  @NotNull
  private final String myAppWrapperClassName;

  @NotNull
  private final List<String> myAppWrapperArgs;

  /**
   * Private: instances come only from Parser.
   */
  private LauncherJavaConfigImpl(@NotNull String appWrapperClassName, @NotNull List<String> appWrapperArgs) {
    if (appWrapperClassName == null) reportNull(0);
    if (appWrapperArgs == null) reportNull(1);

    myAppWrapperClassName = appWrapperClassName;
    myAppWrapperArgs = appWrapperArgs;
  }

  /**
   * Dispatches to the validator's Java-specific check.
   */
  public void validate(@NotNull LauncherConfigValidator validator) throws InitException {
    if (validator == null) reportNull(2);
    validator.validateJavaConfig(this);
  }

  /**
   * Dispatches to the factory's Java agent creation. A null result throws IllegalStateException.
   */
  @NotNull
  public <T> T createAgentFacade(@NotNull AgentFacadeFactory<T> factory) {
    if (factory == null) reportNull(3);
    final T result = factory.createJavaAgent(this);
    if (result == null) reportNull(4);
    return result;
  }

  @NotNull
  public String getAppWrapperClassName() {
    String myAppWrapperClassName = this.myAppWrapperClassName;
    if (myAppWrapperClassName == null) reportNull(5);
    return myAppWrapperClassName;
  }

  /**
   * Returns the list the parser built, not a copy, so changes through it affect this config.
   */
  @NotNull
  public List<String> getAppWrapperArgs() {
    List<String> myAppWrapperArgs = this.myAppWrapperArgs;
    if (myAppWrapperArgs == null) reportNull(6);
    return myAppWrapperArgs;
  }

  public static class Parser extends BaseParser {
    @NotNull
    protected String getConfigFileName() {
      String result = "launcher.java.config";
      if (result == null) reportNull(0);
      return result;
    }

    @Override
    public boolean isJavaApplication() {
      return true;
    }

    @NotNull
    protected LauncherConfigEx doParseConfig(@NotNull ParserContext context) throws InitException {
      if (context == null) reportNull(1);

      // app.wrapper.class is checked before the arguments are read, so a missing or empty class
      // name fails with InitException first.
      final LauncherJavaConfigImpl config = new LauncherJavaConfigImpl(context.checkProperty("app.wrapper.class"), loadPropertiesByPrefix(context.getProperties(), "program.arg."));
      if (config == null) reportNull(2);
      return config;
    }

    /**
     * Collects keyPrefix+1, keyPrefix+2, and so on until the first absent key. With
     * program.arg.1=a, program.arg.2=b and program.arg.4=d the result is [a, b]. Without
     * program.arg.1 the list is empty. Empty values are kept, since only a missing key ends the
     * loop.
     */
    @NotNull
    private static List<String> loadPropertiesByPrefix(@NotNull Properties ps, @NotNull String keyPrefix) {
      if (ps == null) reportNull(3);
      if (keyPrefix == null) reportNull(4);

      List<String> result = new ArrayList<String>();
      int index = 1;
      while (true) {
        // Post-increment: looks up the current index, then advances it.
        String value = ps.getProperty(keyPrefix + index++);
        if (value == null) break;
        result.add(value);
      }
      if (result == null) reportNull(5);
      return result;
    }

    /**
     * 1, 3 and 4 are arguments and throw IllegalArgumentException. 0, 2 and 5 are the results of
     * getConfigFileName, doParseConfig and loadPropertiesByPrefix, and throw IllegalStateException
     * with a two-slot message.
     */
    private static void reportNull(int arg) {
      String text;
      switch (arg) {
        case 1:
        case 3:
        case 4:
          text = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
          break;
        default:
          text = "@NotNull method %s.%s must not return null";
          break;
      }
      Object[] data;
      switch (arg) {
        case 1:
        case 3:
        case 4:
          data = new Object[3];
          break;
        default:
          data = new Object[2];
          break;
      }
      switch (arg) {
        case 1:
          data[0] = "context";
          break;
        case 3:
          data[0] = "ps";
          break;
        case 4:
          data[0] = "keyPrefix";
          break;
        default:
          data[0] = "com/jetbrains/launcher/configs/LauncherJavaConfigImpl$Parser";
          break;
      }
      switch (arg) {
        case 1:
        case 3:
        case 4:
          data[1] = "com/jetbrains/launcher/configs/LauncherJavaConfigImpl$Parser";
          break;
        case 2:
          data[1] = "doParseConfig";
          break;
        case 5:
          data[1] = "loadPropertiesByPrefix";
          break;
        default:
          data[1] = "getConfigFileName";
          break;
      }
      switch (arg) {
        case 1:
          data[2] = "doParseConfig";
          break;
        case 3:
        case 4:
          data[2] = "loadPropertiesByPrefix";
          break;
      }
      String msg = String.format(text, data);
      RuntimeException exception;
      switch (arg) {
        case 1:
        case 3:
        case 4:
          exception = new IllegalArgumentException(msg);
          break;
        default:
          exception = new IllegalStateException(msg);
          break;
      }
      throw exception;
    }
  }

  /**
   * 0-3 are the arguments of the constructor, validate and createAgentFacade, and throw
   * IllegalArgumentException. 4-6 are the results of createAgentFacade and the two getters, and
   * throw IllegalStateException.
   */
  private static void reportNull(int arg) {
    String text;
    switch (arg) {
      case 4:
      case 5:
      case 6:
        text = "@NotNull method %s.%s must not return null";
        break;
      default:
        text = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    Object[] data;
    switch (arg) {
      case 4:
      case 5:
      case 6:
        data = new Object[2];
        break;
      default:
        data = new Object[3];
        break;
    }
    switch (arg) {
      case 1:
        data[0] = "appWrapperArgs";
        break;
      case 2:
        data[0] = "validator";
        break;
      case 3:
        data[0] = "factory";
        break;
      case 4:
      case 5:
      case 6:
        data[0] = "com/jetbrains/launcher/configs/LauncherJavaConfigImpl";
        break;
      default:
        data[0] = "appWrapperClassName";
        break;
    }
    switch (arg) {
      case 4:
        data[1] = "createAgentFacade";
        break;
      case 5:
        data[1] = "getAppWrapperClassName";
        break;
      case 6:
        data[1] = "getAppWrapperArgs";
        break;
      default:
        data[1] = "com/jetbrains/launcher/configs/LauncherJavaConfigImpl";
        break;
    }
    switch (arg) {
      case 2:
        data[2] = "validate";
        break;
      case 3:
        data[2] = "createAgentFacade";
        break;
      case 4:
      case 5:
      case 6:
        break;
      default:
        data[2] = "<init>";
        break;
    }
    String msg = String.format(text, data);
    RuntimeException exception;
    switch (arg) {
      case 4:
      case 5:
      case 6:
        exception = new IllegalStateException(msg);
        break;
      default:
        exception = new IllegalArgumentException(msg);
        break;
    }
    throw exception;
  }
}
