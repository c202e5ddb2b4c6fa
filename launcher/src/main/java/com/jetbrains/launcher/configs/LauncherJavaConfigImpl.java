/*
 * Builds the Java-application launcher config from "launcher.java.config". Parser requires a
 * non-empty app.wrapper.class and collects the numbered program.arg.N values into an ordered
 * argument list. validate and createAgentFacade call the Java-specific method on the validator or
 * factory, passing this typed config.
 */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.InitException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class LauncherJavaConfigImpl extends BaseLauncherConfig implements LauncherJavaConfig {
  @NotNull
  private final String myAppWrapperClassName;

  @NotNull
  private final List<String> myAppWrapperArgs;

  /**
   * The constructor is private, so instances come only from Parser.doParseConfig, and the argument
   * list is stored as given.
   */
  private LauncherJavaConfigImpl(@NotNull String appWrapperClassName, @NotNull List<String> appWrapperArgs) {

    myAppWrapperClassName = appWrapperClassName;
    myAppWrapperArgs = appWrapperArgs;
  }

  public void validate(@NotNull LauncherConfigValidator validator) throws InitException {
    validator.validateJavaConfig(this);
  }

  @NotNull
  public <T> T createAgentFacade(@NotNull AgentFacadeFactory<T> factory) {
    return factory.createJavaAgent(this);
  }

  @NotNull
  public String getAppWrapperClassName() {
    return myAppWrapperClassName;
  }

  @NotNull
  public List<String> getAppWrapperArgs() {
    return myAppWrapperArgs;
  }

  public static class Parser extends BaseParser {
    @NotNull
    protected String getConfigFileName() {
      return "launcher.java.config";
    }

    @Override
    public boolean isJavaApplication() {
      return true;
    }

    @NotNull
    protected LauncherConfigEx doParseConfig(@NotNull ParserContext context) throws InitException {

      // The wrapper class is required and may not be empty, while the argument list may be empty
      // when program.arg.1 is absent.
      return new LauncherJavaConfigImpl(context.checkProperty("app.wrapper.class"), loadPropertiesByPrefix(context.getProperties(), "program.arg."));
    }

    @NotNull
    private static List<String> loadPropertiesByPrefix(@NotNull Properties ps, @NotNull String keyPrefix) {

      List<String> result = new ArrayList<String>();
      // Numbering starts at 1, and the first missing index ends the scan. For example, arg.1=a,
      // arg.2=b and arg.4=d give [a, b], and arg.4 is ignored. An empty value is still added,
      // because only null stops the loop.
      int index = 1;
      while (true) {
        String value = ps.getProperty(keyPrefix + index++);
        if (value == null) break;
        result.add(value);
      }
      return result;
    }
  }
}
