// Stand-in for Jira: the service that adds web resources to a page; the plug-in calls nothing on it.
package com.atlassian.webresource.api.assembler;

public interface PageBuilderService {
}
