/*
 * Reads a launcher configuration properties file found through the application's fixed files, then
 * passes the loaded values to a subclass that builds the concrete config. parseConfig first
 * resolves the resource from the subclass's file name and logs its URL. It then loads the file
 * into a Properties object and calls doParseConfig with a ParserContext. isApplicable resolves the
 * same file and only reports whether it exists. ParserContext carries the properties, the app
 * files and the file URL, and checkProperty turns an absent or empty required value into an
 * InitException.
 */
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

abstract class BaseLauncherConfig extends LauncherConfigEx {

  protected static abstract class BaseParser implements Parser {
    @NotNull
    private final Logger LOG = Logger.getLogger(BaseParser.class);

    @NotNull
    public LauncherConfigEx parseConfig(@NotNull AppFixedFilesEx appFixedFiles) throws InitException {
      // Resolution goes through getConfigFile, the same path isApplicable uses, so the file that
      // was checked for existence is the one read here.
      Resource configFile = getConfigFile(appFixedFiles);
      final URL configFileUrl = configFile.getURL();

      LOG.debug(UserMessageTransformer.transform("Using launcher configuration file: " + configFileUrl.toExternalForm()));

      final Properties ps = new Properties();
      try {
        PropertiesUtil.loadFromUrl(ps, configFileUrl);
      }
      catch (IOException e) {
        // The message holds both the file URL and the IOException text, and the original exception
        // is kept as the cause.
        throw new InitException("Failed to read launcher configuration file \"" + configFileUrl.toExternalForm() + "\": " + e, e);
      }

      // The URL is passed along so that a later required-property error can name the file it came
      // from.
      return doParseConfig(new ParserContext(ps, appFixedFiles, configFileUrl));
    }

    @NotNull
    public Resource getConfigFile(@NotNull AppFixedFilesEx appFixedFiles) {
      return appFixedFiles.resolveLauncherConfigFile(getConfigFileName());
    }

    @NotNull
    protected abstract String getConfigFileName();

    public boolean isApplicable(@NotNull AppFixedFilesEx appFixedFiles) {
      // Only existence is tested here, so a file that exists but can't be read still fails later
      // in parseConfig.
      return getConfigFile(appFixedFiles).exists();
    }

    @NotNull
    protected abstract LauncherConfigEx doParseConfig(@NotNull ParserContext context) throws InitException;

    protected static class ParserContext {
      @NotNull
      private final Properties myProperties;
      @NotNull
      private final AppFixedFiles myAppFixedFiles;
      @NotNull
      private final URL myConfigFileUrl;

      public ParserContext(@NotNull Properties properties, @NotNull AppFixedFiles appFixedFiles, @NotNull URL configFileUrl) {

        myProperties = properties;
        myAppFixedFiles = appFixedFiles;
        myConfigFileUrl = configFileUrl;
      }

      @NotNull
      public Properties getProperties() {
        return myProperties;
      }

      @NotNull
      public AppFixedFiles getAppFixedFiles() {
        return myAppFixedFiles;
      }

      @NotNull
      public String checkProperty(@NotNull String propertyKey) throws InitException {
        final String propertyValue = myProperties.getProperty(propertyKey);
        // A value passes only when StringUtil.isEmpty does not flag it; otherwise the error names
        // both the key and the config file URL.
        if (StringUtil.isEmpty(propertyValue)) {
          throw new InitException("Property \"" + propertyKey + "\" is not found or is empty" +
                                  " in config file: " + myConfigFileUrl.toExternalForm());
        }
        return propertyValue;
      }
    }
  }
}
