// Stand-in for Jira: a project, with the issue types it uses.
package com.atlassian.jira.project;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;

public class Project {
    private final Collection<IssueType> issueTypes;

    public Project(Collection<IssueType> issueTypes) {
        this.issueTypes = issueTypes;
    }

    public Collection<IssueType> getIssueTypes() {
        return issueTypes;
    }
}
