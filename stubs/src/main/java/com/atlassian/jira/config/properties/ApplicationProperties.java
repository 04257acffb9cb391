// Stand-in for Jira: Jira's application properties, read from the host's data file.
package com.atlassian.jira.config.properties;

import java.util.Collection;
import java.util.Properties;

public class ApplicationProperties {
    private final Properties properties;

    public ApplicationProperties(Properties properties) {
        this.properties = properties;
    }

    public Collection<String> getKeys() {
        return properties.stringPropertyNames();
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }
}
