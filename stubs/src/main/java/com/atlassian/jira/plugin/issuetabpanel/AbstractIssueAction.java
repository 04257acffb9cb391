// Stand-in for Jira: an issue action rendered from its module's "view" Velocity resource.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractIssueAction implements IssueAction {
    private final IssueTabPanelModuleDescriptor descriptor;

    public AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public String getHtml() {
        Map<String, Object> params = new HashMap<String, Object>();
        populateVelocityParams(params);
        return descriptor.getHtml("view", params);
    }

    @SuppressWarnings("rawtypes")
    protected abstract void populateVelocityParams(Map params);
}
