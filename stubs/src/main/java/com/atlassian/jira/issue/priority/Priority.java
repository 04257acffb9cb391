// Stand-in for Jira: an issue's Priority, known by its name.
package com.atlassian.jira.issue.priority;

public class Priority {
    private final String name;

    public Priority(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
