/*
 * Checked exception for configuration problems, carrying only a message.
 */
package com.zenrano.jira.xstudio.configuration;

public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }

}
