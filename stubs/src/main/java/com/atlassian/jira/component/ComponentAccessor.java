// Stand-in for Jira: the components that Jira hands to plug-ins, set by the stand-in host.
package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;

public class ComponentAccessor {
    private static ApplicationProperties applicationProperties;
    private static JiraAuthenticationContext jiraAuthenticationContext;

    /** Called by the host when it starts. */
    public static void init(ApplicationProperties properties, JiraAuthenticationContext authenticationContext) {
        applicationProperties = properties;
        jiraAuthenticationContext = authenticationContext;
    }

    public static ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return jiraAuthenticationContext;
    }
}
