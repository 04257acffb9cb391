// Stand-in for Jira: the projects of this Jira, read from the host's data file.
package com.atlassian.jira.project;

import java.util.List;

public class ProjectManager {
    private final List<Project> projects;

    public ProjectManager(List<Project> projects) {
        this.projects = projects;
    }

    public List<Project> getProjectObjects() {
        return projects;
    }
}
