// Stand-in for Jira: the base of issue tab panels, given its module descriptor by the host.
package com.atlassian.jira.plugin.issuetabpanel;

public abstract class AbstractIssueTabPanel2 implements IssueTabPanel2 {
    private IssueTabPanelModuleDescriptor descriptor;

    public void init(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    protected IssueTabPanelModuleDescriptor descriptor() {
        return descriptor;
    }
}
