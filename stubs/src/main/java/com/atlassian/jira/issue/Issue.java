// Stand-in for Jira: an issue, with the fields that the plug-in reads.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;

/**
 * Jira declares Issue as an interface; this stub is a plain class returning the fixed values given
 * to its constructor.
 */
public class Issue {
    private final Long id;
    private final String key;
    private final String summary;
    private final String description;
    private final IssueType issueType;
    private final Priority priority;
    private final Status status;

    public Issue(Long id, String key, String summary, String description,
            IssueType issueType, Priority priority, Status status) {
        this.id = id;
        this.key = key;
        this.summary = summary;
        this.description = description;
        this.issueType = issueType;
        this.priority = priority;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public IssueType getIssueTypeObject() {
        return issueType;
    }

    public Priority getPriorityObject() {
        return priority;
    }

    public Status getStatusObject() {
        return status;
    }
}
