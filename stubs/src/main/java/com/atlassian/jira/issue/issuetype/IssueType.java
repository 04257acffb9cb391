// Stand-in for Jira: an issue's IssueType, known by its name.
package com.atlassian.jira.issue.issuetype;

public class IssueType {
    private final String name;

    public IssueType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
