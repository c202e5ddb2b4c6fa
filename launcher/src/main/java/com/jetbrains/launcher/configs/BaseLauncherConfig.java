package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.AppFixedFiles;
import com.jetbrains.launcher.AppFixedFilesEx;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.Resource;
import com.jetbrains.launcher.UserMessageTransformer;
import com.jetbrains.launcher.util.PropertiesUtil;
import com.jetbrains.launcher.util.StringUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Common base for launcher configs that are read from a properties file; parsing lives in the
 * nested BaseParser.
 */
abstract class BaseLauncherConfig extends LauncherConfigEx {

  /**
   * Subclasses supply the config file name and turn its properties into a config. This class
   * locates and loads the file and wraps read errors.
   */
  protected static abstract class BaseParser implements Parser {
    @NotNull
    private final Logger LOG = Logger.getLogger(BaseParser.class);

    /**
     * Resolves the config file, loads it into Properties, then hands a ParserContext to
     * doParseConfig. A read failure becomes an InitException that carries the file URL and the
     * cause.
     */
    @NotNull
    public LauncherConfigEx parseConfig(@NotNull AppFixedFilesEx appFixedFiles) throws InitException {
      if (appFixedFiles == null) reportNull(0);
      Resource configFile = getConfigFile(appFixedFiles);
      final URL configFileUrl = configFile.getURL();

      LOG.debug(UserMessageTransformer.transform("Using launcher configuration file: " + configFileUrl.toExternalForm()));

      final Properties ps = new Properties();
      try {
        PropertiesUtil.loadFromUrl(ps, configFileUrl);
      }
      catch (IOException e) {
        throw new InitException("Failed to read launcher configuration file \"" + configFileUrl.toExternalForm() + "\": " + e, e);
      }

      final LauncherConfigEx result = doParseConfig(new ParserContext(ps, appFixedFiles, configFileUrl));
      if (result == null) reportNull(1);
      return result;
    }

    /**
     * Resolution only maps the subclass file name through appFixedFiles, so the returned resource
     * may not exist. isApplicable is the existence check.
     */
    @NotNull
    public Resource getConfigFile(@NotNull AppFixedFilesEx appFixedFiles) {
      if (appFixedFiles == null) reportNull(2);
      Resource resource = appFixedFiles.resolveLauncherConfigFile(getConfigFileName());
      if (resource == null) reportNull(3);
      return resource;
    }

    @NotNull
    protected abstract String getConfigFileName();

    /**
     * True only when the resolved config file exists.
     */
    public boolean isApplicable(@NotNull AppFixedFilesEx appFixedFiles) {
      if (appFixedFiles == null) reportNull(4);
      return getConfigFile(appFixedFiles).exists();
    }

    @NotNull
    protected abstract LauncherConfigEx doParseConfig(@NotNull ParserContext context) throws InitException;

    /**
     * Read-only view handed to doParseConfig. The URL is used only to name the file in error
     * messages.
     */
    protected static class ParserContext {
      @NotNull
      private final Properties myProperties;
      @NotNull
      private final AppFixedFiles myAppFixedFiles;
      @NotNull
      private final URL myConfigFileUrl;

      public ParserContext(@NotNull Properties properties, @NotNull AppFixedFiles appFixedFiles, @NotNull URL configFileUrl) {
        if (properties == null) reportNull(0);
        if (appFixedFiles == null) reportNull(1);
        if (configFileUrl == null) reportNull(2);

        myProperties = properties;
        myAppFixedFiles = appFixedFiles;
        myConfigFileUrl = configFileUrl;
      }

      @NotNull
      public Properties getProperties() {
        Properties myProperties = this.myProperties;
        if (myProperties == null) reportNull(3);
        return myProperties;
      }

      @NotNull
      public AppFixedFiles getAppFixedFiles() {
        AppFixedFiles myAppFixedFiles = this.myAppFixedFiles;
        if (myAppFixedFiles == null) reportNull(4);
        return myAppFixedFiles;
      }

      /**
       * Returns a required property. A missing key and an empty value both throw InitException
       * naming the key and the config file URL.
       */
      @NotNull
      public String checkProperty(@NotNull String propertyKey) throws InitException {
        if (propertyKey == null) reportNull(5);
        final String propertyValue = myProperties.getProperty(propertyKey);
        if (StringUtil.isEmpty(propertyValue)) {
          throw new InitException("Property \"" + propertyKey + "\" is not found or is empty" +
                                  " in config file: " + myConfigFileUrl.toExternalForm());
        }
        if (propertyValue == null) reportNull(6);
        return propertyValue;
      }

      private static void reportNull(int arg) {
        String text;
        switch (arg) {
          case 3:
          case 4:
          case 6:
            text = "@NotNull method %s.%s must not return null";
            break;
          default:
            text = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
            break;
        }
        Object[] data;
        switch (arg) {
          case 3:
          case 4:
          case 6:
            data = new Object[2];
            break;
          default:
            data = new Object[3];
            break;
        }
        switch (arg) {
          case 1:
            data[0] = "appFixedFiles";
            break;
          case 2:
            data[0] = "configFileUrl";
            break;
          case 3:
          case 4:
          case 6:
            data[0] = "com/jetbrains/launcher/configs/BaseLauncherConfig$BaseParser$ParserContext";
            break;
          case 5:
            data[0] = "propertyKey";
            break;
          default:
            data[0] = "properties";
            break;
        }
        switch (arg) {
          case 3:
            data[1] = "getProperties";
            break;
          case 4:
            data[1] = "getAppFixedFiles";
            break;
          case 6:
            data[1] = "checkProperty";
            break;
          default:
            data[1] = "com/jetbrains/launcher/configs/BaseLauncherConfig$BaseParser$ParserContext";
            break;
        }
        switch (arg) {
          case 3:
          case 4:
          case 6:
            break;
          case 5:
            data[2] = "checkProperty";
            break;
          default:
            data[2] = "<init>";
            break;
        }
        // Return-value messages have only two placeholders, so their array has no third slot.
        String msg = String.format(text, data);
        RuntimeException exception;
        switch (arg) {
          case 3:
          case 4:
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

    /**
     * 0, 2 and 4 are the appFixedFiles argument of parseConfig, getConfigFile and isApplicable,
     * and throw IllegalArgumentException. 1 and 3 are the results of parseConfig and
     * getConfigFile, and throw IllegalStateException.
     */
    private static void reportNull(int arg) {
      String text;
      switch (arg) {
        case 1:
        case 3:
          text = "@NotNull method %s.%s must not return null";
          break;
        default:
          text = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
          break;
      }
      Object[] data;
      switch (arg) {
        case 1:
        case 3:
          data = new Object[2];
          break;
        default:
          data = new Object[3];
          break;
      }
      switch (arg) {
        case 1:
        case 3:
          data[0] = "com/jetbrains/launcher/configs/BaseLauncherConfig$BaseParser";
          break;
        default:
          data[0] = "appFixedFiles";
          break;
      }
      switch (arg) {
        case 1:
          data[1] = "parseConfig";
          break;
        case 3:
          data[1] = "getConfigFile";
          break;
        default:
          data[1] = "com/jetbrains/launcher/configs/BaseLauncherConfig$BaseParser";
          break;
      }
      switch (arg) {
        case 1:
        case 3:
          break;
        case 2:
          data[2] = "getConfigFile";
          break;
        case 4:
          data[2] = "isApplicable";
          break;
        default:
          data[2] = "parseConfig";
          break;
      }
      String msg = String.format(text, data);
      RuntimeException exception;
      switch (arg) {
        case 1:
        case 3:
          exception = new IllegalStateException(msg);
          break;
        default:
          exception = new IllegalArgumentException(msg);
          break;
      }
      throw exception;
    }
  }
}
