// Stand-in for Jira: the issue-tabpanel module of atlassian-plugin.xml, rendering its Velocity resources.
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.standin.JiraStandIn;

import java.util.Map;

public class IssueTabPanelModuleDescriptor {
    /** Locations of the module's resources, by resource name */
    private final Map<String, String> resources;

    public IssueTabPanelModuleDescriptor(Map<String, String> resources) {
        this.resources = resources;
    }

    public String getHtml(String resourceName, Map<String, ?> params) {
        return JiraStandIn.render(resources.get(resourceName), params);
    }
}
