package com.zenrano.jira.xstudio.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class retrieves builtin configuration information from the configuration
 * properties file.
 */
public class BuiltinConfig {
    /** Logging prefix for identifying log records from this bundle */
    private static final String LOG_PREFIX = "[ZENRANO BC  ] ";

    /** Logger */
    private static final Logger LOG = Logger.getLogger(BuiltinConfig.class);
    
    /** Name of the plugin key property used in the configuration file */
    private static final String PLUGIN_KEY = "plugin.key";
    
    /** Name of the root package name property used in the configuration file */
    private static final String ROOT_PACKAGE_NAME = "plugin.root.packageName";
    
    /** Name of the resource path property used in the configuration file */
    private static final String ROOT_RESOURCE_PATH = "plugin.root.resourcePath";
    
    /** Builtin configuration file */
    private static final String CONFIG_RESOURCE_PATH = "/plugin-builtin.properties";
    
    /** Properties object containing the parsed configuration file contents */
    private static Properties config;
    
    /*
     * create Properties object from the builtin configuration file.
     */
    static {
        // Runs once, when the class is first used. An exception thrown here surfaces as
        // ExceptionInInitializerError, and every later use of the class fails with
        // NoClassDefFoundError.
        try {
            LOG.debug(LOG_PREFIX + "Reading builtin config from: " + CONFIG_RESOURCE_PATH);
            // The leading slash makes the path absolute on the classpath rather than relative to
            // this class's package.
            InputStream is = BuiltinConfig.class.getResourceAsStream(CONFIG_RESOURCE_PATH);
            if (null == is) {
                throw new IllegalStateException("Could not access resource file: " + CONFIG_RESOURCE_PATH);
            }
            config = new Properties();
            config.load(is);
        } catch (IOException e) {
            throw new IllegalStateException("Caught IOException when opening resource file: " + CONFIG_RESOURCE_PATH, e);
        }
    }
    
    /**
     * Retrieve the requested property from the configuration file.
     * @param name Name of the property to retrieve from the configuration file.
     * @return The value from the configuration file.
     * @throws IllegalStateException if the property is missing or has an empty value.
     */
    private static String getProperty(String name) {
        LOG.debug(LOG_PREFIX + "Retrieving property: " + name);
        // A key absent from the file gives null. A key written with nothing after "=" gives an
        // empty string. Both are rejected, so callers never receive null or "".
        String data = config.getProperty(name);
        if (null == data) {
            throw new IllegalStateException("No value found for property '" + name + "'");
        } else if (data.isEmpty()) {
            throw new IllegalStateException("No value specified for property '" + name + "'");
        }
        return data;
    }
    
    /**
     * Retrieve the plugin key from the builtin configuration.
     * @return The plugin key, as a string.
     */
    public static String getPluginKey() {
        LOG.debug(LOG_PREFIX + "getPluginKey()");
        return getProperty(PLUGIN_KEY);
    }

    /**
     * Retrieve the name of the root package.
     * @return The discovered root package name, as a string.
     */
    static String getRootPackageName() {
        // Package-private, as is getRootResourcePath; both fail with IllegalStateException just
        // like getPluginKey when the value is missing.
        LOG.debug(LOG_PREFIX + "getRootPackageName()");
        return getProperty(ROOT_PACKAGE_NAME);
    }

    /**
     * Retrieve the root resource path.
     * @return The discovered resource root path, as a string.
     */
    static String getRootResourcePath() {
        LOG.debug(LOG_PREFIX + "getRootResourcePath()");
        return getProperty(ROOT_RESOURCE_PATH);
    }
}
