// Stand-in for Jira: an issue's Status, known by its name.
package com.atlassian.jira.issue.status;

public class Status {
    private final String name;

    public Status(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
